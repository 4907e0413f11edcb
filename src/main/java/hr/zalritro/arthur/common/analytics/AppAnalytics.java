/*
 * Defines the calls every analytics backend accepts: session start and stop tied to an Activity,
 * plus screen, event, coded event, error and campaign tracking.
 */
package hr.zalritro.arthur.common.analytics;

import android.app.Activity;

public interface AppAnalytics
{
	void trackCodedEvent(int eventId, String label);
	void startSession(Activity activity);
	void trackScreen(String screenName);
	void trackEvent(String category, String action, String label);
	void trackEventWithValue(String category, String action, String label, String actionLabel, double value, String eventInfo);
	void stopSession(Activity activity);
	void trackError(String error);
	void trackCampaign(String utm);
}
