/*
 * STAND-IN for the Firebase messaging service: each start intent's extras become a RemoteMessage
 * handed to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

/**
 * Each start intent's extras, except "from", become the RemoteMessage data (values as strings,
 * null values dropped); "from" becomes the sender, then the service stops itself.
 */
public class FirebaseMessagingService extends Service {
	public void onMessageReceived(RemoteMessage message) {
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle extras = intent == null ? null : intent.getExtras();
		if (extras != null) {
			Map<String, String> data = new HashMap<>();
			for (String key : extras.keySet())
				if (!key.equals("from") && extras.get(key) != null)
					data.put(key, String.valueOf(extras.get(key)));
			onMessageReceived(new RemoteMessage(extras.getString("from"), data));
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
