/*
 * Tracks location through the platform LocationManager with two LocationUpdateListener instances,
 * index 0 for GPS and index 1 for network. start requests updates from both providers and stop
 * removes them, while bestLocation picks between their latest fixes by age. The GPS provider and
 * the GPS status listener are used only when location permission is held.
 */
package hr.zalritro.arthur.common.gps;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;

import hr.zalritro.arthur.common.Logger;

public final class LocationTracker
{
    final Context context;
    private final LocationManager locationManager;
    private LocationUpdateListener[] listeners = new LocationUpdateListener[]{
            new LocationUpdateListener(this), new LocationUpdateListener(this)
    };
    private GpsStatus.Listener gpsListener = new GpsStatusListener(this);

    public LocationTracker(Context context)
    {
        this.context = context;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void requestUpdates(String provider, LocationUpdateListener listener, long interval)
    {
        try
        {
            // Minimum distance 0, so updates are limited only by the interval.
            locationManager.requestLocationUpdates(provider, interval, 0, listener);
            Location lastKnownLocation = locationManager.getLastKnownLocation(provider);
            // Seeds the listener with the last known fix so bestLocation has data before the first
            // update.
            if (lastKnownLocation != null)
                listener.onLocationChanged(lastKnownLocation);
        }
        catch (SecurityException ex)
        {
            Logger.error(this, "Permission is missing", ex);
        }
        catch (Exception ex)
        {
            Logger.error(this, "Exception", ex);
        }
    }

    public final void start()
    {
        if (GpsTracker.hasLocationPermission(context))
        {
            locationManager.addGpsStatusListener(gpsListener);
            requestUpdates(LocationManager.GPS_PROVIDER, listeners[0], 500L);
        }
        // Requested whether or not permission is held; a SecurityException is caught and logged in
        // requestUpdates.
        requestUpdates(LocationManager.NETWORK_PROVIDER, listeners[1], 1000L);
    }

    public final void stop()
    {
        if (locationManager != null)
        {
            try {
                // stop network updates
                locationManager.removeUpdates(listeners[1]);
                // Mirrors start: the GPS parts are removed only with permission, as they were
                // added only then.
                if (GpsTracker.hasLocationPermission(context))
                {
                    locationManager.removeUpdates(listeners[0]);
                    locationManager.removeGpsStatusListener(gpsListener);
                }
            }
            catch (SecurityException ex)
            {
                Logger.error(this, "Permission missing:", ex);
            }
            catch (Exception ex)
            {
                Logger.error(this, "Exception", ex);
            }
        }
    }

    /**
     * A GPS fix younger than 10 s wins. Otherwise network wins if it is newer or there is no GPS
     * fix, e.g. GPS 15000 ms old and network 3000 ms old gives network. Failing both, the GPS fix
     * is returned, which may be null.
     */
    public final Location bestLocation()
    {
        Location gpsLoc = listeners[0].getLastLocation();
        Location netLoc = listeners[1].getLastLocation();
        // Both ages come from the same uptime clock, so they compare directly; a listener without
        // a fix reports its whole uptime as its age.
        long gpsAge = listeners[0].getFixAgeMillis();
        long netAge = listeners[1].getFixAgeMillis();

        if (gpsLoc != null && gpsAge < 10000)
            return gpsLoc;

        if (netLoc != null && (gpsLoc == null || netAge < gpsAge))
            return netLoc;

        return gpsLoc;
    }
}
