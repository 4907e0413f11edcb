/*
 * STAND-IN for the analytics services (not rebuilt here): each AppAnalytics call is logged and
 * kept, in order, in calls.
 */
package hr.zalritro.arthur.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import hr.zalritro.arthur.common.analytics.AppAnalytics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each AppAnalytics method here, and the constructor, writes "name.call[args]" to the log and
 * appends it, under a lock on calls, to the shared calls list, oldest first; nothing is sent
 * anywhere.
 */
public abstract class LoggedAnalytics implements AppAnalytics {
	public static final List<String> calls = new ArrayList<>();
	private final String name;

	protected LoggedAnalytics(String name, Context context, String accountId, Boolean trackActivities) {
		this.name = name;
		log("create", accountId, trackActivities);
	}

	private void log(String call, Object... args) {
		String line = name + "." + call + Arrays.toString(args);
		Log.i("analytics", line);
		synchronized (calls) {
			calls.add(line);
		}
	}

	@Override public void trackCodedEvent(int eventId, String label) { log("trackCodedEvent", eventId, label); }
	@Override public void startSession(Activity activity) { log("startSession", activity); }
	@Override public void trackScreen(String screenName) { log("trackScreen", screenName); }
	@Override public void trackEvent(String category, String action, String label) { log("trackEvent", category, action, label); }
	@Override public void trackEventWithValue(String category, String action, String label, String actionLabel, double value, String eventInfo) {
		log("trackEventWithValue", category, action, label, actionLabel, value, eventInfo);
	}
	@Override public void stopSession(Activity activity) { log("stopSession", activity); }
	@Override public void trackError(String error) { log("trackError", error); }
	@Override public void trackCampaign(String utm) { log("trackCampaign", utm); }
}
