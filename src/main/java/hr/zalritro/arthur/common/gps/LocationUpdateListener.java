/*
 * Holds the latest fix from one location provider and when it arrived, and reports GPS provider
 * state changes to the native side and the GPS notice. LocationTracker reads the fix and its age
 * to choose a location.
 */
package hr.zalritro.arthur.common.gps;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.SystemClock;

import hr.zalritro.arthur.common.Natives;

final class LocationUpdateListener implements LocationListener {

    final LocationTracker tracker;
    private Location lastLocation;
    private long lastFixTime;

    public LocationUpdateListener(LocationTracker locationTracker)
    {
        tracker = locationTracker;
        // Zero makes a listener with no fix report an age equal to the whole uptime, so it looks
        // very old.
        lastFixTime = 0L;
        lastLocation = null;
    }

    public final Location getLastLocation()
    {
        return lastLocation;
    }

    public final long getFixAgeMillis()
    {
        // uptimeMillis stops in deep sleep, so time spent asleep does not add to the age.
        return SystemClock.uptimeMillis() - lastFixTime;
    }

    @Override
    public final void onLocationChanged(Location location)
    {
        // A fix at exactly 0,0 is dropped, keeping the previous fix and its time.
        if (location.getLatitude() != 0 || location.getLongitude() != 0)
        {
            lastLocation = location;
            // remember when the fix arrived
            lastFixTime = SystemClock.uptimeMillis();
        }
    }

    @Override
    public final void onProviderDisabled(String provider)
    {
        // notify that the GPS provider is disabled
        if (provider.equals(LocationManager.GPS_PROVIDER))
        {
            GpsTracker.showGpsNotice(tracker.context);
            Natives.setGpsStatus(false);
        }
    }

    @Override
    public final void onProviderEnabled(String provider)
    {
        if (provider.equals(LocationManager.GPS_PROVIDER))
            Natives.setGpsStatus(true);
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras)
    {
        if (provider.equals(LocationManager.GPS_PROVIDER))
        {
            if (status == LocationProvider.OUT_OF_SERVICE)
            {
                lastLocation = null;
                GpsTracker.showGpsNotice(tracker.context);
            }
            else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE)
            {
                // old locations shouldn't be used anymore
                lastLocation = null;
            }
            // GPS counts as on for any status but OUT_OF_SERVICE, including
            // TEMPORARILY_UNAVAILABLE, though the fix is cleared then.
            Natives.setGpsStatus(status != LocationProvider.OUT_OF_SERVICE);
        }
    }
}
