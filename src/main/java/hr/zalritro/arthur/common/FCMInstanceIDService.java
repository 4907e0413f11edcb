/*
 * Reacts to a refreshed Firebase instance token by passing a status code and token to the native
 * side. With notifications enabled it subscribes to the "all" topic and passes code 0 with the
 * token. With notifications disabled it passes -3 and an empty string, and any exception passes -2
 * and an empty string.
 */
package hr.zalritro.arthur.common;

import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class FCMInstanceIDService extends FirebaseInstanceIdService {
	@Override
	public final void onTokenRefresh() {
		try {
			String deviceToken = FirebaseInstanceId.getInstance().getToken();

			if (NotificationManagerCompat.from(getApplicationContext()).areNotificationsEnabled()) {
				FirebaseMessaging.getInstance().subscribeToTopic("all");
				Natives.setMessagingDeviceToken(0, deviceToken);
			} else {
				Natives.setMessagingDeviceToken(-3, "");
			}
		} catch (Exception e) {
			Logger.exception("FCMInstanceIDService.onTokenRefresh", e);
			Natives.setMessagingDeviceToken(-2, "");
		}
	}
}
