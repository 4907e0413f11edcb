/*
 * Tracks the device location through the Google Play services fused provider, falling back to a
 * LocationTracker on the platform LocationManager. startTracking either starts the legacy tracker
 * or connects the API client. onConnected checks permission, requests updates on the main looper
 * and checks location settings, while onConnectionFailed switches to the legacy tracker.
 * getLocation reads whichever source is active and stopTracking ends it. onActivityResult receives
 * the outcome of a settings resolution through the static instance reference.
 */
package hr.zalritro.arthur.common.gps;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.Natives;

import java.lang.ref.WeakReference;

public final class FusedLocationReceiver
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private GoogleApiClient apiClient;
    /**
     * True when the legacy tracker is used instead of the fused client; set from
     * Natives.forceLegacyGPS or after a connection failure without resolution.
     */
    private boolean useLegacy;

    private LocationCallback locationCallback =
            new FusedLocationCallback(this);

    private LocationTracker legacyTracker;

    final Context context;
    Location lastLocation;

    public FusedLocationReceiver(Context context)
    {
        this.context = context;

        // Read only when the native side is initialized; otherwise startTracking reads it later.
        if (Natives.initialized())
            useLegacy = Natives.forceLegacyGPS();

        apiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    /**
     * Checks the device settings against request; the result goes to a LocationSettingsCallback,
     * with showDialog passed along.
     */
    final void requestLocation(LocationRequest request, boolean showDialog)
    {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);
        LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build())
                .setResultCallback(new LocationSettingsCallback(this, showDialog));
    }

    public static void onActivityResult(int result)
    {
        if (instance == null)
        {
            Logger.info("onActivityResult : FusedGpsReceiver died!");
            return;
        }

        FusedLocationReceiver receiver = instance.get();
        if (receiver == null)
        {
            Logger.info("onActivityResult : FusedGpsReceiver died - weak reference is null!");
            return;
        }
        // Clearing the reference means a second result finds it empty and only logs.
        instance.clear();

        if (result == Activity.RESULT_OK)
            Logger.info("onActivityResult : RESULT_OK - starting location updates");
        else
        {
            Logger.info("onActivityResult : result: " + result + " - no location updates");
            Natives.setGpsStatus(false);
            // A declined settings change reports GPS as off and shows the GPS notice.
            GpsTracker.showGpsNotice(receiver.context);
        }
    }

    static LocationRequest createRequest()
    {
        // High accuracy, updates every 1000 ms, accepted as fast as every 500 ms.
        LocationRequest request = new LocationRequest();
        request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        request.setInterval(1000L);
        request.setFastestInterval(500L);
        return request;
    }

    private void startLegacy()
    {
        if (legacyTracker == null)
            legacyTracker = new LocationTracker(context);

        legacyTracker.start();
    }

    public final void startTracking()
    {
        // Re-read on each start, since the native side may not have been ready in the constructor;
        // once true it is not read again.
        if (!useLegacy && Natives.initialized())
            useLegacy = Natives.forceLegacyGPS();

        if (useLegacy)
            startLegacy();
        else
        {
            // Dropping the legacy tracker makes getLocation and stopTracking use the fused path.
            legacyTracker = null;
            apiClient.connect();
        }
    }

    @Override
    public final void onConnectionSuspended(int reason)
    {
        Logger.debug(this, "onConnectionSuspended: reason " + reason);
    }

    @Override
    public final void onConnected(Bundle bundle)
    {
        Logger.debug(this, "Google API Client connected: starting location updates");
        // Without permission no updates are requested; GPS is reported off and the notice is
        // shown.
        if (!GpsTracker.hasLocationPermission(context))
        {
            Natives.setGpsStatus(false);
            GpsTracker.showGpsNotice(context);
            return;
        }

        LocationRequest request = createRequest();
        // start updates
        LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, locationCallback, Looper.getMainLooper());
        // check are services turned on or off and eventually request settings change
        requestLocation(request, true);
    }

    @Override
    public final void onConnectionFailed(ConnectionResult connectionResult)
    {
        Logger.warn(this, "onConnectionFailed " + connectionResult.getErrorMessage());

        Logger.debug(this, "onConnectionFailed: starting fallback receiver");
        // The legacy tracker starts on every failure, but only a failure without resolution makes
        // later startTracking calls go straight to legacy.
        useLegacy = !connectionResult.hasResolution();
        startLegacy();
    }

    public final void stopTracking()
    {
        // A legacy tracker takes priority. A fused client still connecting is disconnected too, so
        // that neither onConnected nor onConnectionFailed starts updates after the stop.
        if (legacyTracker != null)
            legacyTracker.stop();
        else if (apiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationCallback);
            apiClient.disconnect();
        }
        else
            apiClient.disconnect();
    }

    public final Location getLocation()
    {
        // Legacy results are pulled on demand; fused results arrive through FusedLocationCallback.
        if (legacyTracker != null)
            lastLocation = legacyTracker.bestLocation();
        return lastLocation;
    }

    /**
     * Weak, so a pending settings result does not keep the receiver alive; read and cleared by
     * onActivityResult.
     */
    static WeakReference<FusedLocationReceiver> instance;

    /** The request code of the settings resolution, which App.onActivityResult hands back here. */
    public static final int REQUEST_CHECK_SETTINGS = 0x6C0C;
}
