/* Stand-in for the Unity Ads SDK (com.unity3d.ads), an ad service that is not rebuilt here:
 * initialize completes, load loads a blank ad, and show starts and completes it. Callbacks come on
 * the main thread. Only the members the game calls. */
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);

    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
