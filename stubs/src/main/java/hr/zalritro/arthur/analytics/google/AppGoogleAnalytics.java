/*
 * STAND-IN for the Google analytics service, loaded by name by AppAnalyticsCreator.
 */
package hr.zalritro.arthur.analytics.google;

import android.content.Context;

import hr.zalritro.arthur.analytics.LoggedAnalytics;

public class AppGoogleAnalytics extends LoggedAnalytics {
	public AppGoogleAnalytics(Context context, String accountId, Boolean trackActivities) {
		super("google", context, accountId, trackActivities);
	}
}
