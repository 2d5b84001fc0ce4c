/*
 * Wraps two ad units, a showcase app wall and a fullscreen interstitial, behind one object that
 * the static factories build and remember as the last instance. Construction is two-step: create()
 * asks MRGSDevice for an openUDID and only inside that callback builds the ad objects, so
 * settings, title or delegate given earlier are kept in fields and applied once the ads exist,
 * while later calls also act on the ads at once. Every public action first checks isEnabled(),
 * which needs the settings reader enabled and a non-null showcase slot id. SDK callbacks reach the
 * caller's LoadDelegate through two listener adapters tagged with AdvertisingType.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.my.target.Tracer;
import com.my.target.ads.CustomParams;
import com.my.target.ads.InterstitialAd;
import com.my.target.nativeads.NativeAppwallAd;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.List;

public class MRGSAdvertising {
    public enum AdvertisingType {SHOWCASE, FULLSCREEN}

    private static final String TAG = "MRGSAdvertising";

    /**
     * Most recently created instance; release() clears it only for its owner activity.
     */
    private static MRGSAdvertising mLastInstance = null;

    private NativeAppwallAd mShowcase;
    private InterstitialAd mFullscreen;
    private Activity mOwnerActivity;
    /**
     * Showcase slot; a null here disables every action of the instance, fullscreen included,
     * through isEnabled().
     */
    private Integer mSlotId = null;
    /**
     * Fullscreen slot; null or not above zero means no interstitial is ever built, so fullscreen
     * calls do nothing.
     */
    private Integer mFullscreenSlotId = null;
    /**
     * This and the fields below remember what callers asked for before the openUDID callback ran,
     * so it can apply them to the new ads.
     */
    private LoadDelegate mShowcaseDelegate = null;
    private LoadDelegate mFullscreenDelegate = null;
    private Boolean mShowcaseHideStatusBar = null;
    private Boolean mFullscreenHideStatusBar = null;
    private String mShowcaseTitle = null;

    private MRGSAdvertising() {
    }

    /**
     * Holds the two slot ids read from settings, as a lazily made singleton shared by all
     * instances.
     */
    static class SettingsReader extends MRGSExtSDK {
        private static SettingsReader mInstance;

        private Integer SLOT_ID = null;
        private Integer FULLSCREEN_SLOT_ID = null;

        private SettingsReader() {

        }

        private static synchronized SettingsReader instance() {
            if (mInstance == null) {
                mInstance = new SettingsReader();
            }
            return mInstance;
        }

        @Override
        protected void setParam(String name, String val) {
            // Values go through Integer.valueOf, so a non-numeric or null value throws
            // NumberFormatException here; other names are ignored. For example slotId "1234"
            // stores 1234.
            if ("slotId".equals(name)) {
                SLOT_ID = Integer.valueOf(val);
            } else if ("fullscreenSlotId".equals(name)) {
                FULLSCREEN_SLOT_ID = Integer.valueOf(val);
            }
        }

        @Override
        String getSdkName() {
            return "Adman";
        }

        @Override
        boolean isEnable() {
            // Besides the base switch, requires API level 9 or above.
            return super.isEnable() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
        }
    }

    // Slot ids are taken from the SDK settings
    public static synchronized MRGSAdvertising createInstance(Activity activity) {
        Log.d(TAG, "createInstance() called with: activity = [" + activity + "]");
        MRGSAdvertising instance = new MRGSAdvertising();
        // Reads whatever ids the settings reader holds now; ids parsed later do not reach this
        // instance.
        instance.mSlotId = SettingsReader.instance().SLOT_ID;
        instance.mFullscreenSlotId = SettingsReader.instance().FULLSCREEN_SLOT_ID;
        instance.create(activity);
        // Replaces any earlier last instance without releasing it.
        mLastInstance = instance;
        return instance;
    }

    // Slot ids are given by the caller
    public static synchronized MRGSAdvertising createInstance(Activity activity, Integer slotId, Integer fullscreenSlotId) {
        Log.d(TAG, "createInstance() called with: activity = [" + activity + "], slotId = [" + slotId + "], fullscreenSlotId = [" + fullscreenSlotId + "]");
        MRGSAdvertising instance = new MRGSAdvertising();
        instance.mSlotId = slotId;
        instance.mFullscreenSlotId = fullscreenSlotId;
        instance.create(activity);
        mLastInstance = instance;
        return instance;
    }

    public static synchronized MRGSAdvertising getLastInstance() {
        return mLastInstance;
    }

    public static synchronized void release(Activity activity) {
        // A different activity leaves the last instance untouched; for the owner, the fullscreen
        // ad is destroyed and dropped before the reference is cleared.
        if (mLastInstance != null
                && mLastInstance.mOwnerActivity == activity) {
            if (mLastInstance.mFullscreen != null) {
                mLastInstance.mFullscreen.destroy();
                mLastInstance.mFullscreen = null;
            }
            mLastInstance = null;
        }
    }

    Integer getSlotId() {
        return mSlotId;
    }

    Integer getFullscreenSlotId() {
        return mFullscreenSlotId;
    }

    static synchronized SettingsReader getSettingsReader() {
        return SettingsReader.instance();
    }

    /**
     * Receives results for both ad kinds; the type argument says which ad an event is for.
     */
    public interface LoadDelegate {
        void onNoAd(AdvertisingType advertisingType);

        void onLoadComplete(AdvertisingType advertisingType, boolean hasNotifications, List<NativeAppwallBanner> aBanners);

        void onViewComplete(AdvertisingType advertisingType);

        void onVideoComplete(AdvertisingType advertisingType);
    }

    // The delegate is stored so that a showcase created later loads with it
    public void loadShowcase(LoadDelegate delegate) {
        Log.d(TAG, "loadShowcase() called with: delegate = [" + delegate + "]");
        // If the showcase is not built yet this only stores the delegate, and the openUDID
        // callback starts the load when it builds the showcase.
        if (isEnabled()) {
            if (mShowcase != null) {
                mShowcase.setListener(new ShowcaseLoadListener(delegate));
                mShowcase.load();
            }
        }
        mShowcaseDelegate = delegate;
    }

    public void openShowcase() {
        Log.d(TAG, "openShowcase() called with: ");
        if (isEnabled()) {
            if (mShowcase != null) {
                // Does nothing until the openUDID callback has built the showcase.
                mShowcase.showDialog();
            }
        }
    }

    public void setShowcaseHideStatusBar(boolean hide) {
        Log.d(TAG, "setShowcaseHideStatusBar() called with: hide = [" + hide + "]");
        if (isEnabled()) {
            if (mShowcase != null) {
                mShowcase.setHideStatusBarInDialog(hide);
            }
        }
        mShowcaseHideStatusBar = hide;
    }

    public void setFullscreenHideStatusBar(boolean hide) {
        Log.d(TAG, "setFullscreenHideStatusBar() called with: hide = [" + hide + "]");
        if (isEnabled()) {
            if (mFullscreen != null) {
                mFullscreen.setHideStatusBarInDialog(hide);
            }
        }
        mFullscreenHideStatusBar = hide;
    }

    // Load/lookup fullscreen advertising
    public void loadFullscreen(LoadDelegate delegate) {
        Log.d(TAG, "loadFullscreen() called with: delegate = [" + delegate + "]");
        if (isEnabled()) {
            // Same deferral as loadShowcase; with no usable fullscreen slot mFullscreen stays null
            // and only the delegate is stored.
            if (mFullscreen != null) {
                mFullscreen.setListener(new FullscreenLoadListener(delegate));
                mFullscreen.load();
            }
        }
        mFullscreenDelegate = delegate;
    }

    public void openFullscreen() {
        Log.d(TAG, "openFullscreen() called with: ");
        if (isEnabled()) {
            if (mFullscreen != null) {
                mFullscreen.showDialog();
            }
        }
    }

    public void setShowcaseTitle(String title) {
        Log.d(TAG, "setShowcaseTitle() called with: title = [" + title + "]");
        if (isEnabled()) {
            if (mShowcase != null) {
                mShowcase.setTitle(title);
            }
        }
        mShowcaseTitle = title;
    }

    public void closeShowcase() {
        Log.d(TAG, "closeShowcase() called with: ");
        if (isEnabled()) {
            if (mShowcase != null) {
                mShowcase.dismissDialog();
            }
        }
    }

    public void closeFullscreen() {
        Log.d(TAG, "closeFullscreen() called with: ");
        if (isEnabled()) {
            if (mFullscreen != null) {
                mFullscreen.dismiss();
            }
        }
    }

    /**
     * Kept for callers; it only logs a warning and frees nothing.
     */
    @Deprecated
    public void releaseShowcase() {
        Log.w(MRGSLog.LOG_TAG, "MRGSAdvertising.releaseShowcase() is DEPRECATED");
    }

    @Deprecated
    public void releaseFullscreen() {
        Log.w(MRGSLog.LOG_TAG, "MRGSAdvertising.releaseFullscreen() is DEPRECATED");
    }

    private void create(final Activity activity) {
        Log.d(TAG, "create() called with: activity = [" + activity + "]");
        // When disabled at creation no ads are ever built and mOwnerActivity stays null, so
        // release() with a real activity will not match this instance.
        if (isEnabled()) {
            mOwnerActivity = activity;

            // Ad SDK tracing follows the debug flag of the settings reader.
            Tracer.enabled = SettingsReader.instance().isDebug();

            MRGSDevice.CallbackOpenUDID callback = new MRGSDevice.CallbackOpenUDID() {
                @Override
                public void result(String openUDID) {
                    Log.d(TAG, "result() called with: openUDID = [" + openUDID + "]");

                    // Targeting parameters carry the app id, the openUDID and the current user id;
                    // the fullscreen ad gets its own separate set with the same values.
                    CustomParams parameters = new CustomParams();
                    parameters.setMrgsAppId(MRGSApplication.instance().getAppId());
                    parameters.setMrgsId(openUDID);
                    parameters.setMrgsUserId(MRGSUsers.instance().getCurrentUserId());

                    // isEnabled() in create() already required a non-null mSlotId, so the showcase
                    // is built whenever this callback runs.
                    mShowcase = new NativeAppwallAd(mSlotId, activity, parameters);
                    mShowcase.setCachePeriod(0);
                    // Settings given before this point are applied now; null means the caller
                    // never set them and the SDK default is left.
                    if (mShowcaseHideStatusBar != null) {
                        mShowcase.setHideStatusBarInDialog(mShowcaseHideStatusBar);
                    }
                    if (mShowcaseTitle != null) {
                        mShowcase.setTitle(mShowcaseTitle);
                    }

                    // Loads only if a delegate was registered earlier; otherwise a later
                    // loadShowcase() starts the load.
                    if (mShowcaseDelegate != null) {
                        mShowcase.setListener(new ShowcaseLoadListener(mShowcaseDelegate));
                        mShowcase.load();
                    }

                    // Fullscreen
                    if (mFullscreenSlotId != null && mFullscreenSlotId > 0) {

                        // Reached only for a positive fullscreen slot id, so a configured 0 leaves
                        // mFullscreen null and every fullscreen call a no-op.
                        CustomParams fullscreenParameters = new CustomParams();
                        fullscreenParameters.setMrgsAppId(MRGSApplication.instance().getAppId());
                        fullscreenParameters.setMrgsId(openUDID);
                        fullscreenParameters.setMrgsUserId(MRGSUsers.instance().getCurrentUserId());

                        mFullscreen = new InterstitialAd(mFullscreenSlotId, activity, fullscreenParameters);
                        if (mFullscreenHideStatusBar != null) {
                            mFullscreen.setHideStatusBarInDialog(mFullscreenHideStatusBar);
                        }
                        if (mFullscreenDelegate != null) {
                            mFullscreen.setListener( new FullscreenLoadListener(mFullscreenDelegate));
                            mFullscreen.load();
                        }
                    }
                }
            };
            Log.d(TAG, "create: getOpenUDID with callback = " + callback);
            // Ad construction waits on this callback; until it runs, mShowcase and mFullscreen
            // stay null and the public actions only store settings.
            MRGSDevice.instance().getOpenUDID(callback);
        }
    }

    /**
     * Checked on every call, not cached, so a settings change takes effect at once.
     */
    private boolean isEnabled() {
        return SettingsReader.instance().isEnable() && mSlotId != null;
    }

    /**
     * Adapts showcase SDK events to the LoadDelegate; clicks are only logged, and a null delegate
     * turns every event into a log line.
     */
    private class ShowcaseLoadListener implements NativeAppwallAd.AppwallAdListener {
        private final LoadDelegate mListener;

        private ShowcaseLoadListener (LoadDelegate listener) {
            mListener = listener;
        }

        @Override
        public void onLoad(NativeAppwallAd applicationWallAd) {
            MRGSLog.v("MRGSAdvertising.ShowcaseLoadListener.onLoad()");
            if (mListener != null) {
                // Passes the SDK's notification flag and banner list straight through.
                mListener.onLoadComplete(AdvertisingType.SHOWCASE, applicationWallAd.hasNotifications(), applicationWallAd.getBanners());
            }
        }

        @Override
        public void onNoAd(String s, NativeAppwallAd applicationWallAd) {
            MRGSLog.v("MRGSAdvertising.ShowcaseLoadListener.onNoAd()");
            if (mListener != null) {
                mListener.onNoAd(AdvertisingType.SHOWCASE);
            }
        }
        @Override
        public void onClick(NativeAppwallBanner nativeAppwallBanner, NativeAppwallAd applicationWallAd) {
            MRGSLog.v("MRGSAdvertising.ShowcaseLoadListener.onClick()");
        }

        @Override
        public void onDismissDialog(NativeAppwallAd nativeAppwallAd) {
            MRGSLog.v("MRGSAdvertising.ShowcaseLoadListener.onDismissDialog()");
            if (mListener != null) {
                mListener.onViewComplete(AdvertisingType.SHOWCASE);
            }
        }
    }

    /**
     * Adapts interstitial events; onLoad reports no notifications and a null banner list, and
     * onDisplay does nothing.
     */
    private class FullscreenLoadListener implements InterstitialAd.InterstitialAdListener {
        private final LoadDelegate mListener;

        public FullscreenLoadListener(LoadDelegate listener) {
            mListener = listener;
        }

        @Override
        public void onLoad(InterstitialAd interstitialAd) {
            MRGSLog.v("MRGSAdvertising.FullscreenLoadListener.onLoad()");
            if (mListener != null) {
                mListener.onLoadComplete(AdvertisingType.FULLSCREEN, false, null);
            }
        }

        @Override
        public void onNoAd(String error, InterstitialAd interstitialAd) {
            MRGSLog.v("MRGSAdvertising.FullscreenLoadListener.onNoAd()");
            if (mListener != null) {
                mListener.onNoAd(AdvertisingType.FULLSCREEN);
            }
        }

        @Override
        public void onClick(InterstitialAd interstitialAd) {
            MRGSLog.v("MRGSAdvertising.FullscreenLoadListener.onClick()");
        }

        @Override
        public void onDismiss(InterstitialAd interstitialAd) {
            MRGSLog.v("MRGSAdvertising.FullscreenLoadListener.onDismiss()");
            if (mListener != null) {
                mListener.onViewComplete(AdvertisingType.FULLSCREEN);
            }
        }

        @Override
        public void onVideoCompleted(InterstitialAd interstitialAd) {
            MRGSLog.v("MRGSAdvertising.FullscreenLoadListener.onVideoCompleted()");
            if (mListener != null) {
                mListener.onVideoComplete(AdvertisingType.FULLSCREEN);
            }
        }

        @Override
        public void onDisplay(InterstitialAd interstitialAd) {

        }

    }
}
