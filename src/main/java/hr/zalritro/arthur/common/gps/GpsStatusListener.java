/*
 * Reports GPS engine start and stop to the native side for a LocationTracker; other status events,
 * such as first fix or satellite updates, are ignored.
 */
package hr.zalritro.arthur.common.gps;

import android.location.GpsStatus;

import hr.zalritro.arthur.common.Natives;

final class GpsStatusListener implements GpsStatus.Listener {

    final LocationTracker tracker;

    GpsStatusListener(LocationTracker locationTracker)
    {
        tracker = locationTracker;
    }

    @Override
    public final void onGpsStatusChanged(int event)
    {
        switch (event)
        {
            case GpsStatus.GPS_EVENT_STARTED:
                Natives.setGpsStatus(true);
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                Natives.setGpsStatus(false);
                break;
            default:
                break;
        }
    }
}
