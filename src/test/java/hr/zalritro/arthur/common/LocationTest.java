/*
 * Drives the app's location pipeline through AppHost with Robolectric's shadow sensor and location
 * managers, and checks what reaches the engine in the ShadowNatives record of setLocation and
 * setGpsStatus calls. start grants permissions, launches the app and waits until a network
 * location listener is registered; feed then injects a fix and runs 20 ms of frames so it is
 * forwarded. compassNorth and magnetic drive the accelerometer and magnetometer behind the
 * heading, and assertNothingListens checks that stopping releases sensors, location updates and
 * GpsStatus listeners. Tests cover heading correction, fix selection by age and source, the car
 * link, status notices and the settings check.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.PowerManager;
import android.os.SystemClock;

import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;

import hr.zalritro.arthur.common.carlink.CarLinkManager;
import hr.zalritro.arthur.common.gps.FusedLocationReceiver;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Location: the legacy tracker runs, as Play Services cannot connect under the host. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
  private static final double LAT = 45.8, LON = 16.0;
  private ShadowSensorManager sensors;
  /**
   * Both sensors are registered with the shadow SensorManager in setUp so the app's compass can
   * find them.
   */
  private Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  private Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
  private ShadowLocationManager locations;
  private AppHost host;

  @Before
  public void setUp()
  {
    AppHost.reset();
    Context context = RuntimeEnvironment.getApplication();
    sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    sensors.addSensor(accelerometer);
    sensors.addSensor(magnetometer);
    locations = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
  }

  /** Starts the app; waits for the legacy tracker. */
  private void start(String... permissions)
  {
    host = new AppHost();
    host.grant(permissions);
    host.launch(null);
    host.createSurface();
    // The network listener shows the tracker has started; waiting on it lets feed deliver fixes to
    // a registered listener.
    host.waitFor(() -> !locations.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
  }

  private void magnetic(float x, float y)
  {
    // The z component stays at -40; only the horizontal field changes between calls.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[] { x, y, -40 }).build(), magnetometer);
  }

  /** Flat, top to magnetic north. */
  private void compassNorth()
  {
    // Gravity along +z means the device lies flat, and the field along +y then puts its top toward
    // magnetic north.
    sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0, 0, 9.81f }).build(), accelerometer);
    magnetic(0, 30);
  }

  private static Location fix(String provider, double lat, double lon, long time, float speed)
  {
    Location location = new Location(provider);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setTime(time);
    location.setSpeed(speed);
    // The fix carries the shadow clock's current elapsed time, which later tests advance.
    location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    return location;
  }

  /** Fixes from the provider, then frames for 20 ms. */
  private void feed(String provider, double lat, double lon, long time, float speed)
  {
    feed(fix(provider, lat, lon, time, speed));
  }

  private void feed(Location fix)
  {
    locations.simulateLocation(fix);
    host.run(20);
  }

  private static Object[] sent()
  {
    return ShadowNatives.last("setLocation").args;
  }

  private static String gpsStatus()
  {
    String status = ShadowNatives.calls("setGpsStatus").toString();
    // Clearing the record makes each call return only the reports made since the previous call.
    ShadowNatives.calls.clear();
    return status;
  }

  /** The compass, location updates and GpsStatus are all released. */
  private void assertNothingListens()
  {
    assertTrue(sensors.getListeners().isEmpty());
    assertTrue(locations.getLocationUpdateListeners().isEmpty());
    assertTrue(locations.getGpsStatusListeners().isEmpty());
  }

  @Test
  public void fixesReachTheEngineWithCorrectedAzimuthAndStopReleasesListeners()
  {
    start(AppHost.PERMISSIONS);
    compassNorth();
    Location fix = fix(LocationManager.GPS_PROVIDER, LAT, LON, 1000000, 1);
    fix.setBearing(90);
    fix.setAccuracy(5);
    fix.setAltitude(120);
    feed(fix);
    // Expected heading: magnetic north plus the declination for the fix's position, its 120 m
    // altitude and its time, written as 360 plus the declination.
    float direction = 360 + new GeomagneticField((float) LAT, (float) LON, 120, 1000000).getDeclination();
    // setLocation carries longitude, latitude, time, speed, bearing, accuracy, altitude and
    // compass heading, in that order.
    assertArrayEquals(new Object[] { LON, LAT, 1000000L, 1f, 90f, 5f, 120.0, direction }, sent());

    host.service.get().stopSelfCleanly();
    host.idle();
    assertNothingListens();
  }

  /** The engine answers background with 1: with the screen off, the surface going away stops all listening. */
  @Test
  public void screenOffThenSurfaceGoneStopsLocation()
  {
    start(AppHost.PERMISSIONS);
    compassNorth();
    // The shadow engine's answer to the background query.
    ShadowNatives.backgroundResult = 1;
    shadowOf((PowerManager) host.application.getSystemService(Context.POWER_SERVICE)).turnScreenOn(false);
    host.application.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
    host.idle();
    // The screen going off alone keeps the compass registered while the surface exists.
    assertFalse(sensors.getListeners().isEmpty());
    host.destroySurface();
    host.activity.pause().stop();
    host.run(1100);
    assertNothingListens();
  }

  @Test
  public void providerAndGpsStatusReachTheEngineWithTheNotice()
  {
    start(AppHost.PERMISSIONS);
    ShadowNatives.calls.clear();
    // Turning GPS off shows the location-off notice.
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    host.idle();
    assertEquals("Location is off. Turn on high-accuracy location to navigate.", ShadowToast.getTextOfLatestToast());
    locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    host.idle();
    // Three provider changes yield two reports, false then true.
    assertEquals("[setGpsStatus[false], setGpsStatus[true]]", gpsStatus());
    // status calls as the platform makes them (host GNSS events miss them)
    android.location.LocationListener gps = locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0);
    gps.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
    gps.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
    GpsStatus.Listener status = locations.getGpsStatusListeners().get(0);
    status.onGpsStatusChanged(GpsStatus.GPS_EVENT_STARTED);
    status.onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
    status.onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
    // Five platform callbacks yield four reports.
    assertEquals("[setGpsStatus[true], setGpsStatus[false], setGpsStatus[true], setGpsStatus[false]]", gpsStatus());
    // Two notices in all, the first being the location-off one checked above.
    assertEquals(2, ShadowToast.shownToastCount());
  }

  @Test
  public void settingsCheckAndItsResolutionResult() throws Exception
  {
    start(AppHost.PERMISSIONS);
    // The tracker's fused source, passed to each LocationSettingsCallback built below.
    Object receiver = ReflectionHelpers.getField(FrameScheduler.getInstance().gpsTracker, "gpsSource");
    Class<?> type = Class.forName("hr.zalritro.arthur.common.gps.LocationSettingsCallback");
    // Every Status below carries this PendingIntent as its resolution, so a callback that shows
    // the resolution can start it as an intent sender.
    android.app.PendingIntent resolution = android.app.PendingIntent.getActivity(host.app(), 0, new Intent("settings"), android.app.PendingIntent.FLAG_IMMUTABLE);
    ShadowNatives.calls.clear();
    // Four status codes, each with and without showing the resolution, make eight callbacks;
    // together they yield five status reports and three notices, and one starts the resolution for
    // REQUEST_CHECK_SETTINGS.
    for (int code : new int[] { 0, 8502, 6, 16 })
      for (boolean showResolution : new boolean[] { false, true })
        ((ResultCallback<LocationSettingsResult>) ReflectionHelpers.callConstructor(type,
            ClassParameter.from(FusedLocationReceiver.class, receiver), ClassParameter.from(boolean.class, showResolution)))
            .onResult(new LocationSettingsResult(new Status(code, null, resolution)));
    host.idle();
    assertEquals("[setGpsStatus[true], setGpsStatus[true], setGpsStatus[false], setGpsStatus[false], setGpsStatus[false]]", gpsStatus());
    assertEquals(3, ShadowToast.shownToastCount());
    ShadowActivity app = shadowOf(host.app());
    assertEquals(FusedLocationReceiver.REQUEST_CHECK_SETTINGS, app.getLastIntentSenderRequest().requestCode);

    // Two cancelled results for the resolution yield a single status report and one more notice.
    app.callOnActivityResult(FusedLocationReceiver.REQUEST_CHECK_SETTINGS, Activity.RESULT_CANCELED, null);
    app.callOnActivityResult(FusedLocationReceiver.REQUEST_CHECK_SETTINGS, Activity.RESULT_CANCELED, null);
    assertEquals("[setGpsStatus[false]]", gpsStatus());
    assertEquals(4, ShadowToast.shownToastCount());
  }

  @Test
  public void fixesArePickedByAgeZeroIgnoredAndTheCarLinkWins()
  {
    start(AppHost.PERMISSIONS);
    feed(LocationManager.GPS_PROVIDER, LAT, LON, 1000000, 0);
    host.run(1000);
    feed(LocationManager.NETWORK_PROVIDER, 45, 15, 2000000, 0);
    // A newer network fix a second later does not replace the GPS fix: the sent latitude is still
    // LAT.
    assertEquals(LAT, sent()[1]);
    // a newer GPS fix, then GPS unavailable: the older network fix is used
    host.run(1000);
    feed(LocationManager.GPS_PROVIDER, LAT, LON, 2500000, 0);
    locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).get(0)
        .onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
    host.run(20);
    // The GPS fix at 2500000, though the newest, is not used once GPS reports itself temporarily
    // unavailable.
    assertEquals(45.0, sent()[1]);

    // After 11 seconds on the clock the new network fix at 3000000 is sent in full.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
    host.idle();
    feed(LocationManager.NETWORK_PROVIDER, 45, 15, 3000000, 0);
    assertArrayEquals(new Object[] { 15.0, 45.0, 3000000L }, Arrays.copyOf(sent(), 3));
    // A GPS fix at 0,0 is ignored: the last sent fix keeps time 3000000.
    feed(LocationManager.GPS_PROVIDER, 0, 0, 4000000, 0);
    assertEquals(3000000L, sent()[2]);

    CarLinkManager car = CarLinkManager.getInstance();
    car.connected = true;
    // An external location with no time set does not replace the device fix; once given latitude
    // 44 and a later time it wins, with longitude 0.
    car.externalLocation = new Location("car");
    host.run(20);
    assertEquals(3000000L, sent()[2]);
    car.externalLocation.setLatitude(44);
    car.externalLocation.setTime(5000000);
    host.run(20);
    assertArrayEquals(new Object[] { 0.0, 44.0, 5000000L }, Arrays.copyOf(sent(), 3));
    // stopped while the car link is connected: the device's own sources stop too
    host.service.get().stopSelfCleanly();
    host.idle();
    assertNothingListens();
  }

  @Test
  public void compassIsSmoothedRepeatedFixExtrapolatedAndSpeedStopsTheCompass()
  {
    start(AppHost.PERMISSIONS);
    compassNorth();
    magnetic(30, 0);
    feed(LocationManager.GPS_PROVIDER, LAT, LON, 1000000, 0);
    // the field moved 40% of the way to the east: (12, 18)
    assertEquals(360 - Math.toDegrees(Math.atan2(12, 18)) + new GeomagneticField((float) LAT, (float) LON, 0, 1000000).getDeclination(), (float) sent()[7], 0.01);
    host.run(600);
    // During 600 ms of frames without a new fix, each setLocation either repeats the fix time or
    // moves it forward by at least 500 ms, and the last lies in 1000500..1000620, so the repeated
    // fix is extrapolated with elapsed time.
    List<ShadowNatives.Call> sentCalls = ShadowNatives.calls("setLocation");
    for (ShadowNatives.Call call : sentCalls)
      assertTrue(call.args[2].equals(1000000L) || (long) call.args[2] >= 1000500);
    assertTrue((long) sent()[2] > 1000500 && (long) sent()[2] <= 1000620);

    feed(LocationManager.GPS_PROVIDER, LAT, LON, 2000000, 5);
    // Half a second at speed 5 releases the compass listeners.
    host.run(500);
    assertTrue(sensors.getListeners().isEmpty());
    feed(LocationManager.GPS_PROVIDER, LAT, LON, 3000000, 5);
    // While moving, time and speed come from the fix and the heading slot is -1.
    assertArrayEquals(new Object[] { 3000000L, 5f, -1f }, new Object[] { sent()[2], sent()[3], sent()[7] });
    host.run(500);
    feed(LocationManager.GPS_PROVIDER, LAT, LON, 4000000, 1);
    // Dropping to speed 1 registers the compass again.
    assertEquals(1, sensors.getListeners().size());
  }

  @Test
  public void withoutLocationPermissionOnlyTheNetworkIsUsed()
  {
    start(Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE);
    // Without the location permission neither GPS updates nor GpsStatus are requested, yet network
    // fixes still reach the engine.
    assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    assertTrue(locations.getGpsStatusListeners().isEmpty());
    feed(LocationManager.NETWORK_PROVIDER, 45, 15, 2000000, 0);
    assertEquals(45.0, sent()[1]);
  }
}
