/*
 * Feeds fused location results into a FusedLocationReceiver and reacts to availability changes.
 */
package hr.zalritro.arthur.common.gps;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;

import hr.zalritro.arthur.common.Natives;

final class FusedLocationCallback extends LocationCallback {

    final FusedLocationReceiver receiver;

    FusedLocationCallback(FusedLocationReceiver fusedLocationReceiver)
    {
        receiver = fusedLocationReceiver;
    }

    @Override
    public final void onLocationAvailability(LocationAvailability availability)
    {
        // Available: report GPS on. Unavailable: re-run the settings check without showing a
        // dialog.
        if (availability.isLocationAvailable())
            Natives.setGpsStatus(true);
        else
        {
            LocationRequest request = FusedLocationReceiver.createRequest();
            receiver.requestLocation(request, false);
        }
    }

    @Override
    public final void onLocationResult(LocationResult result)
    {
        // Only the newest location is kept; getLocation returns it when no legacy tracker exists.
        receiver.lastLocation = result.getLastLocation();
    }
}
