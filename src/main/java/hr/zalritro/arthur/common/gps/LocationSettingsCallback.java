/*
 * Handles the result of a location settings check made for a FusedLocationReceiver. It reports GPS
 * availability to the native side. When the user can fix the settings, it opens the system
 * resolution dialog from the current activity.
 */
package hr.zalritro.arthur.common.gps;

import android.content.IntentSender;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import hr.zalritro.arthur.common.AppClass;
import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.Natives;

import java.lang.ref.WeakReference;

final class LocationSettingsCallback
implements ResultCallback<Result>
{
	final FusedLocationReceiver tracker;
	/**
	 * When false, a fixable settings problem is treated like an unavailable one.
	 */
	final boolean showResolution;
	
	LocationSettingsCallback(FusedLocationReceiver tracker, boolean showResolution)
	{
		this.tracker = tracker;
		this.showResolution = showResolution;
	}

	@Override
	public final void onResult(Result result)
	{
		Status status = result.getStatus();

		// Status codes other than the three handled leave the native GPS status unchanged.
		switch(status.getStatusCode())
		{
		    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
			    Logger.error(tracker, "checkLocationAvailability - location is not available");
			    Natives.setGpsStatus(false);
			    GpsTracker.showGpsNotice(tracker.context);
			    break;
		    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
			    // show dialog if user wants it
			    if(showResolution && (AppClass.getInstance().getActivity() != null))
				    try
				    {
					    // The tracker is stored as a weak reference before the resolution is started, so
					    // this static field does not keep it alive.
					    FusedLocationReceiver.instance = new WeakReference<FusedLocationReceiver>(tracker);
					    // The outcome arrives in the activity's result callback under
					    // REQUEST_CHECK_SETTINGS. If sending the intent fails, the exception is
					    // swallowed and no status is reported.
					    status.startResolutionForResult(AppClass.getInstance().getActivity(), FusedLocationReceiver.REQUEST_CHECK_SETTINGS);
				    }
				    catch(IntentSender.SendIntentException e) {}
			    else
			    {
				    // No dialog is wanted or no activity is shown, so this falls back to the
				    // unavailable path.
				    Logger.warn(tracker, "RESOLUTION_REQUIRED but UI is not available!");
				    Natives.setGpsStatus(false);
				    GpsTracker.showGpsNotice(tracker.context);
			    }
			    break;

		    case LocationSettingsStatusCodes.SUCCESS:
			    Natives.setGpsStatus(true);
			    break;
		}
	}
}
