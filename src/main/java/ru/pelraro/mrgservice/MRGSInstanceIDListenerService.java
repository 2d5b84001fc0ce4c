/*
 * Re-runs push registration when the instance ID service reports a token refresh, using the sender
 * ID held by MRGService, and logs any exception instead of letting it escape the callback.
 */
package ru.pelraro.mrgservice;

import com.google.android.gms.iid.InstanceIDListenerService;

public class MRGSInstanceIDListenerService extends InstanceIDListenerService {
	private static final String TAG = "[" + MRGSInstanceIDListenerService.class.getSimpleName() + "] ";

	@Override
	public void onTokenRefresh() {
		MRGSLog.v(TAG + "onTokenRefresh()");
		try {
			String senderId = MRGService.instance()._pushNotifications;
			// A null or empty sender ID skips the service run and the refresh log.
			if (senderId != null && senderId.length() > 0) {
				MRGSPushNotificationHandler.runService(senderId);
				MRGSLog.v(TAG + String.format("Token for sender '%s' has been refreshed", senderId));
			}
		} catch (Exception e) {
			MRGSLog.error(TAG + "Fail to refresh GCM token", e);
		}
	}
}
