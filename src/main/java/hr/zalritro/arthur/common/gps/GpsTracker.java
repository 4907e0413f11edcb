package hr.zalritro.arthur.common.gps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import hr.zalritro.arthur.common.Logger;
import hr.zalritro.arthur.common.Natives;
import hr.zalritro.arthur.common.ResourceIds;
import hr.zalritro.arthur.common.carlink.CarLinkManager;

// manages compass sensor data and device-based location sources
// forwards data to the native side
@SuppressWarnings("deprecation")
public final class GpsTracker
{
	/**
	 * Main-looper handler. Start and stop requests are posted here, so GpsMessageHandler changes
	 * state on the main thread.
	 */
	private Handler handler;

	boolean started;

	FusedLocationReceiver gpsSource;
	final CompassSensor compass;

	/**
	 * Time of the last distinct fix, and the elapsedRealtime when that fix was first seen. Used to
	 * extrapolate repeated fixes.
	 */
	private long lastFixTime, lastElapsedTime;
	
	public static void showGpsNotice(Context context)
	{
		Toast.makeText(context, ResourceIds.gpsNotice, Toast.LENGTH_LONG).show();
	}

	// sets up the compass sensor and the fused location source
	public GpsTracker(Context context)
	{
		handler = new Handler(Looper.getMainLooper(), new GpsMessageHandler(this));
		compass = new CompassSensor(context, handler);

		gpsSource = new FusedLocationReceiver(context);
	}

	private void reportLocation(Location location)
	{
		float baseSpeed = 0;

		if(location.hasSpeed())
			baseSpeed = location.getSpeed();

		double	altitude = 0;

		if(location.hasAltitude())
			altitude = location.getAltitude();

		// if connected to car head unit, check the compass with a fixed fake speed (about 11.8 km/h)
		float checkedSpeed = baseSpeed;

		// Only the compass check gets the fake speed; the reported speed stays baseSpeed.
		if(CarLinkManager.getInstance().isConnected())
			checkedSpeed = 3.277778f;

		float direction = (float)compass.checkSpeed(checkedSpeed);
		// Accuracy of 70 is used when the location has none.
		float accuracy = 70f;

		if(location.hasAccuracy())
			accuracy = location.getAccuracy();

		long gpsTime = location.getTime();

		// compensate direction for geomagnetic declination, if direction was obtained
		if(direction != -1)
		{
			// GeomagneticField takes time in milliseconds, the same unit as Location.getTime().
			GeomagneticField gmf = new GeomagneticField((float)location.getLatitude(), (float)location.getLongitude(), (float)altitude, location.getTime());

			direction += gmf.getDeclination();

			// Wraps into 0..360. For example, 355 + 10 = 365 becomes 5, and 2 - 5 = -3 becomes
			// 357.
			if(direction < 0)
				direction += 360;
			else
			if(direction > 360)
				direction -= 360;
		}

		if(gpsTime == lastFixTime)
		{
			// if time didn't change, extrapolate base on elapsed time
			long elapsed = SystemClock.elapsedRealtime() - lastElapsedTime;

			// skip if there is no direction or less than half a second has passed
			if(direction == -1 || elapsed < 500)
				return;

			// A repeated fix is sent with its time advanced, e.g. T seen again 800 ms later is
			// sent as T+800. lastElapsedTime stays at the first sighting, so the offset keeps
			// growing.
			gpsTime += elapsed;
		}
		else
		{
			lastElapsedTime = SystemClock.elapsedRealtime();
			lastFixTime = gpsTime;
		}

		float course = 0;

		if(location.hasBearing())
			course = location.getBearing();

		// pass it to the native side
		Natives.setLocation(location.getLongitude(), location.getLatitude(), gpsTime, baseSpeed, course, accuracy, altitude, direction);
	}

	public static boolean hasLocationPermission(Context context)
	{
		// Both fine and coarse location must be granted.
		return	(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) &&
				(ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
	}

	// checks location receiver for changes
	public final void checkForGps()
	{
		// The first call only queues a start and reports nothing; locations flow from later calls.
		if(!started)
		{
			Logger.debug(this, "checkForGps: GPS is not active, starting");
			startGps();
			return;
		}

		if(CarLinkManager.getInstance().isConnected())
		{
			Location uLocation = CarLinkManager.getInstance().getExternalLocation();

			// A 0,0 position from the car link is treated as no fix.
			if(uLocation != null)
				if((uLocation.getLatitude() != 0) || (uLocation.getLongitude() != 0))
					reportLocation(uLocation);
		}
		else
		{
			Location fusedLoc = gpsSource.getLocation();

			if(fusedLoc != null)
				reportLocation(fusedLoc);
		}
	}
	
	public final void startGps()
	{
		Logger.debug(this, "START_GPS");

		// 43 is START_GPS in GpsMessageHandler. Repeated calls queue at most one pending start.
		if(!handler.hasMessages(43))
		{
			Logger.debug(this, "...really start");
			
			if(!handler.sendEmptyMessage(43))
				Logger.error(this, "Cannot send START_GPS Message");
		}
	}
	
	public final void stopGps()
	{
		// Stop is queued only while started is true. The flag is read here but changed on the main
		// thread by the handler.
		if(started)
		{
			Logger.debug(this, "STOP_GPS");

			if(!handler.hasMessages(44))
			{
				Logger.debug(this, "...really stop");
				
				if(!handler.sendEmptyMessage(44))
					Logger.error(this, "Cannot send STOP_GPS Message");
			}
		}
	}
}
