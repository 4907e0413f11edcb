/*
 * Connects Firebase messaging to the app's request queue. registerToMessaging builds the Firebase
 * app from resource strings if none exists, then reports the token with the same codes
 * FCMInstanceIDService uses, plus -1 when the app id resource is empty. Payloads under the key
 * "message_data" arrive either in a pushed message through onMessageReceived or in intent extras
 * through hasMessageData and processIntent. Each payload is wrapped in an ApiRequest and queued
 * with FrameScheduler.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationManagerCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMIntentService extends FirebaseMessagingService {


	public static void registerToMessaging(Context context) {
		String msgId = context.getString(ResourceIds.firebaseAppId);
		if (msgId == null || msgId.length() == 0) {
			Natives.setMessagingDeviceToken(-1, "");
		} else {
			try {
				// The app is initialized only when none exists, so repeated registration reuses
				// the first configuration.
				if (FirebaseApp.getApps(context).isEmpty()) {
					FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
							.setApiKey(context.getString(ResourceIds.firebaseApiKey))
							.setApplicationId(msgId)
							.setDatabaseUrl(context.getString(ResourceIds.firebaseDatabaseUrl))
							.build());
				}

				String deviceToken = FirebaseInstanceId.getInstance().getToken();
				boolean notificationEnabled = NotificationManagerCompat.from(context).areNotificationsEnabled();

				// A null token means none is ready yet, so nothing is reported here;
				// onTokenRefresh in FCMInstanceIDService reports it when it arrives.
				if (deviceToken != null) {
					if (notificationEnabled) {
						FirebaseMessaging.getInstance().subscribeToTopic("all");
						Natives.setMessagingDeviceToken(0, deviceToken);
					} else {
						Natives.setMessagingDeviceToken(-3, "");
					}
				}
			} catch (Exception e) {
				Logger.exception("FCMIntentService.registerToMessaging", e);
				Natives.setMessagingDeviceToken(-2, "");
			}
		}
	}

	private static void processMessageData(String message_data) {
		Logger.print("processIntentData - processing notification");

		ApiRequest request = new ApiRequest();
		request.data = message_data;
		FrameScheduler.enqueue(request);
	}

	public static boolean hasMessageData(Intent intent) {
		if (intent == null) {
			return false;
		}

		return intent.hasExtra("message_data");
	}

	/**
	 * No check is made here, so callers use hasMessageData first; otherwise a null payload is
	 * queued.
	 */
	public static void processIntent(Intent intent) {
		processMessageData(intent.getStringExtra("message_data"));
	}

	@Override
	public final void onMessageReceived(RemoteMessage message) {
		Logger.debug(this, "From: " + message.getFrom());

		Map<String,String> messageData = message.getData();
		// Messages without the "message_data" key are logged by sender and otherwise ignored.
		if (messageData.containsKey("message_data")) {
			String message_data = messageData.get("message_data");
			processMessageData(message_data);
		}
	}
}
