/*
 * STAND-IN for the Facebook analytics service, loaded by name by AppAnalyticsCreator.
 */
package hr.zalritro.arthur.analytics.facebook;

import android.content.Context;

import hr.zalritro.arthur.analytics.LoggedAnalytics;

public class FacebookAnalytics extends LoggedAnalytics {
	public FacebookAnalytics(Context context, String accountId, Boolean trackActivities) {
		super("facebook", context, accountId, trackActivities);
	}
}
