/*
 * Handles two display broadcast actions: the front action launches the app through App.launch, the
 * back action is resent as a local broadcast with the same action so in-process receivers get it,
 * and any other action is ignored.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public class DeviceReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getAction().equals("com.mobilenavigation.display.front")) {
			App.launch(context);
		}
		else if (intent.getAction().equals("com.mobilenavigation.display.back")) {
			LocalBroadcastManager.getInstance(context).sendBroadcast(
					new Intent("com.mobilenavigation.display.back"));
		}
	}
}
