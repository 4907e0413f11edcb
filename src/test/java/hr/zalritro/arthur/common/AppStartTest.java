/*
 * Robolectric tests that drive App and AppService through AppHost. Each test clears static state
 * first, then launches, runs the main looper for set times and checks files, preferences, dialogs,
 * alarms and the engine calls that ShadowNatives records. ShadowNatives.inputsResult sets what the
 * engine returns at a frame, which is how the relaunch, exit and finish paths are reached. Tests
 * that end the app finish through assertStopped, which also removes the surface and checks that
 * the scheduler, notification and location listeners have all gone quiet.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.google.android.gms.common.api.GoogleApiClient;

import hr.zalritro.arthur.common.carlink.CarLinkManager;
import hr.zalritro.arthur.common.permission.PermissionHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

/** The app's start, frame loop, activity commands, exit and permissions. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
  /**
   * Preference key that holds the version code of the last unpack; tests set it beforehand to skip
   * the unpack or to force it.
   */
  private static final String VERSION_KEY = "hr.zalritro.dp.common.app_initialized";

  @Before
  public void setUp()
  {
    // Robolectric keeps static state from one test to the next within the process, so the engine
    // stub, registries and pending callbacks must be cleared before every run.
    AppHost.reset();
  }

  @Test
  public void launchUnpacksStartsEngineAndShowsSurface()
  {
    AppHost host = AppHost.start();
    // 100 ms of looper time lets the frame loop run, so framesPainted is above zero.
    host.run(100);
    AppService service = host.service.get();
    assertTrue(service.inForeground);
    // The archive is unpacked into data/ and then deleted, so only the unpacked files remain.
    assertTrue(new File(service.dataDir, "data/README.txt").isFile());
    assertFalse(new File(service.dataDir, AppService.ARCHIVE).exists());
    // The engine's init receives the data directory as its first argument.
    assertEquals(service.dataDir, ShadowNatives.last("init").args[0]);
    // After an unpack the stored version equals this build's code, and sameVersionCodeSkipsUnpack
    // relies on exactly this.
    assertEquals(App.getVersionCode(service), prefs(host).getString(VERSION_KEY, null));
    // The first dialog shown is the unpack progress dialog, and it has already been dismissed by
    // this point.
    Dialog progress = ShadowDialog.getShownDialogs().get(0);
    assertTrue(progress instanceof ProgressDialog);
    assertFalse(progress.isShowing());
    assertTrue(host.engineView() instanceof GameSurfaceView2);
    assertTrue(ShadowNatives.framesPainted > 0);
    assertTrue(CarLinkManager.getInstance().started);
    assertTrue(CarLinkManager.getInstance().splashFinished);
    // -1 is SCREEN_ORIENTATION_UNSPECIFIED, so the app leaves the orientation free.
    assertEquals(-1, host.app().getRequestedOrientation());
    View view = host.engineView();
    // Rotating to landscape must keep the same engine view object rather than build a new one.
    RuntimeEnvironment.setQualifiers("+land");
    host.activity.configurationChange();
    assertSame(view, host.engineView());
  }

  @Test
  public void sameVersionCodeSkipsUnpack()
  {
    // A data folder is present and the version matches, so nothing is unpacked and no progress
    // dialog appears, yet the service still goes to the foreground.
    AppHost host = startWithStoredVersion(null);
    assertFalse(new File(host.service.get().dataDir, "data/README.txt").exists());
    assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    assertTrue(host.service.get().inForeground);
  }

  @Test
  public void newVersionCodeUnpacksAgain()
  {
    // A stored "0" differs from this build's code, so the archive is unpacked again.
    AppHost host = startWithStoredVersion("0");
    assertTrue(new File(host.service.get().dataDir, "data/README.txt").isFile());
    assertTrue(host.service.get().inForeground);
  }

  @Test
  public void framesWhileSurfaceDrawsElseTickWithNotification()
  {
    // This host is used only for its application, so the receiver can be registered before the
    // real launch.
    AppHost probe = new AppHost();
    List<Intent> splashes = new ArrayList<>();
    LocalBroadcastManager.getInstance(probe.application).registerReceiver(new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        splashes.add(intent);
      }
    }, new IntentFilter("hr.zalritro.dp.common.splash_finished"));
    // Requests queued before the launch reach the engine in the order they were queued once it
    // runs.
    FrameScheduler.enqueue(request("first"));
    FrameScheduler.enqueue(request("second"));
    AppHost host = AppHost.start();
    host.run(1000);
    assertEquals("[first, second]", requestIds());
    // The splash-finished broadcast arrives once.
    assertEquals(1, splashes.size());
    // Overwriting the stored version lets the final check show that running in the background does
    // not write it again.
    prefs(host).edit().putString(VERSION_KEY, "stored").commit();
    // Once the surface is gone, the service shows foreground notification 43 and the engine is
    // told it runs in the background.
    host.destroySurface();
    int painted = ShadowNatives.framesPainted;
    AppService service = host.service.get();
    assertEquals(43, shadowOf(service).getLastForegroundNotificationId());
    assertEquals(true, ShadowNatives.last("background").args[0]);
    FrameScheduler.enqueue(request("third"));
    // For 1100 ms without a surface, the third request still reaches the engine, yet no frame is
    // painted.
    host.run(1100);
    assertEquals("[first, second, third]", requestIds());
    assertEquals(painted, ShadowNatives.framesPainted);
    assertEquals("stored", prefs(host).getString(VERSION_KEY, null));
    // Frames stopping does not send a second splash broadcast.
    assertEquals(1, splashes.size());
  }

  @Test
  public void resultMinusTwoAtTheFirstFrameRelaunchesAndFinishes() throws Exception
  {
    // A result of -2 at the first frame asks for a relaunch and then an exit.
    ShadowNatives.inputsResult = -2;
    AppHost host = new AppHost();
    host.grant(AppHost.PERMISSIONS);
    host.launch(null);
    // Play Services answers only after the exit, as a slow one would: its answer starts no fallback
    GoogleApiClient client = ReflectionHelpers.getField(ReflectionHelpers.getField(FrameScheduler.getInstance().gpsTracker, "gpsSource"), "apiClient");
    Field clientLock = Arrays.stream(client.getClass().getDeclaredFields()).filter(f -> f.getType() == Lock.class).findFirst().get();
    clientLock.setAccessible(true);
    Lock lock = (Lock) clientLock.get(client);
    lock.lock();
    // Creating the surface runs the first frame while the lock is still held.
    host.createSurface();
    lock.unlock();
    // Once the lock is released the client finishes connecting; assertStopped then shows that its
    // late answer left no location listener.
    host.waitFor(() -> !client.isConnecting());
    // The relaunch is scheduled as an alarm whose pending intent targets App.
    ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) host.application.getSystemService(Context.ALARM_SERVICE))
        .getNextScheduledAlarm();
    assertNotNull(alarm);
    assertEquals(App.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    assertStopped(host);
  }

  @Test
  public void negativeResultFinishesAndStopsService()
  {
    // startLocating waits until location listeners exist, so assertStopped can show that the exit
    // removes them.
    AppHost host = startLocating();
    // A result of -1 exits without a relaunch, so no alarm is scheduled.
    ShadowNatives.inputsResult = -1;
    host.run(100);
    assertNull(shadowOf((AlarmManager) host.application.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    assertStopped(host);
  }

  @Test
  public void engineCommandsReachActivity()
  {
    AppHost host = AppHost.start();
    Callback callback = (Callback) ShadowNatives.callback;
    // A platform-ask URL makes the activity request the named permission once the looper runs.
    assertTrue(callback.openUrl("platform-ask://android.permission.CAMERA", null));
    host.idle();
    ShadowActivity.PermissionsRequest asked = shadowOf(host.app()).getLastRequestedPermission();
    assertArrayEquals(new String[] { "android.permission.CAMERA" }, asked.requestedPermissions);
    // A denial (-1) completes the request and removes its pending callback.
    host.app().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { -1 });
    assertTrue(((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(
        hr.zalritro.arthur.common.permission.PermissionHelper.class, "pendingCallbacks")).isEmpty());

    // a support-library activity takes request codes of 16 bits only
    List<Integer> results = new ArrayList<>();
    FragmentActivity support = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    // dispatchResult finds the callback by the request code the helper chose and calls the lambda,
    // which records 0 (granted).
    PermissionHelper.requestPermissionsForActivity(support, asked.requestedPermissions, (names, granted) -> results.add(granted[0]));
    asked = shadowOf(support).getLastRequestedPermission();
    // The helper's own dispatch is called here, not the activity's, because the answer is routed
    // by request code alone.
    PermissionHelper.dispatchResult(asked.requestCode, asked.requestedPermissions, new int[] { 0 });
    assertEquals("[0]", results.toString());
  }

  @Test
  public void gotoUrlResultGoesToEngineUnderItsCallback() throws Exception
  {
    AppHost host = AppHost.start();
    // A URL with a callback name is opened for a result rather than simply started.
    assertTrue(((Callback) ShadowNatives.callback).openUrl("http://127.0.0.1/pay", "onPaid"));
    host.idle();
    ShadowActivity.IntentForResult started = shadowOf(host.app()).getNextStartedActivityForResult();
    assertEquals("http://127.0.0.1/pay", started.intent.getDataString());
    // The result goes back through the activity; once it is processed, the engine receives
    // processRequest under onPaid, with JSON holding the result code.
    shadowOf(host.app()).receiveResult(started.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("x:1")));
    host.run(100);
    ShadowNatives.Call call = ShadowNatives.last("processRequest");
    assertEquals("onPaid", call.args[0]);
    JSONObject json = new JSONObject((String) call.args[1]);
    assertEquals(Activity.RESULT_OK, json.getInt("result"));
    // The pending response entry is removed once it has been delivered.
    assertEquals(0, Callback.response_map.size());
  }

  @Test
  public void exitDialogOkFinishesAndStopsService()
  {
    AppHost host = startLocating();
    // Back shows the exit confirmation, and its positive button both finishes the activity and
    // stops the service.
    host.app().onBackPressed();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog text comes from exit_message, so a wording change in resources does not break the
    // test.
    assertEquals(host.app().getString(R.string.exit_message), shadowOf(dialog).getMessage());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.idle();
    assertStopped(host);
  }

  @Test
  public void externalDisplayFrontLaunchesAndBackHides()
  {
    AppHost host = AppHost.start();
    // The front broadcast starts App again.
    host.application.sendBroadcast(new Intent("com.mobilenavigation.display.front"));
    host.idle();
    Intent launched = shadowOf(host.application).getNextStartedActivity();
    assertEquals(App.class.getName(), launched.getComponent().getClassName());
    // The back broadcast moves the activity's task to the back instead of finishing it.
    host.application.sendBroadcast(new Intent("com.mobilenavigation.display.back"));
    host.idle();
    assertTrue(shadowOf(host.app()).isTaskMovedToBack());
  }

  @Test
  public void appOpenedAgainWhileTheEngineRunsShowsIt()
  {
    AppHost host = AppHost.start();
    // result 3 finishes the activity while the engine runs on in the service
    ShadowNatives.inputsResult = 3;
    host.run(100);
    // The result is set back to 0 right away, so the relaunched activity is not finished as well.
    ShadowNatives.inputsResult = 0;
    assertTrue(host.app().isFinishing());
    // The finished activity is destroyed before relaunching, as the system would do.
    host.activity.pause().stop().destroy();
    host.launch(null);
    // The relaunch shows a new GameSurfaceView2 over the engine that is still running, which is
    // why init stays at one call.
    assertTrue(host.engineView() instanceof GameSurfaceView2);
    assertEquals(1, ShadowNatives.calls("init").size());
  }

  @Test
  public void permissionResultStartsServiceAndLifecycleReachesListeners()
  {
    AppHost host = new AppHost();
    // Without granted permissions the launch asks for them and requests no service.
    host.launch(null);
    assertNull(host.service);
    ShadowActivity.PermissionsRequest asked = shadowOf(host.app()).getLastRequestedPermission();
    host.grant(AppHost.PERMISSIONS);
    // Both answers are 0 (granted), after which the app asks for AppService, which
    // startRequestedService creates.
    host.app().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { 0, 0 });
    host.startRequestedService();
    assertTrue(host.service.get().inForeground);
    List<String> events = new ArrayList<>();
    WindowRegistry.addListener(new LifecycleListener()
    {
      @Override public void onStart() { events.add("start"); }
      @Override public void onStop() { events.add("stop"); }
    });
    // A pause, stop and restart cycle reaches the listeners registered with WindowRegistry as stop
    // and then start.
    host.activity.pause().stop().restart();
    assertEquals("[stop, start]", events.toString());
  }

  @Test
  public void deniedPermissionsShowRationaleWhoseOkFinishes()
  {
    AppHost host = new AppHost();
    host.launch(null);
    ShadowActivity.PermissionsRequest asked = shadowOf(host.app()).getLastRequestedPermission();
    // Both answers are denied, so the rationale dialog appears and the activity stays open until
    // its OK is pressed.
    host.app().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { -1, -1 });
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(host.app().getString(R.string.permission_rationale), shadowOf(dialog).getMessage());
    assertFalse(host.app().isFinishing());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    host.idle();
    assertTrue(host.app().isFinishing());
    // After a denial no service is requested.
    assertNull(shadowOf(host.application).getNextStartedService());
  }

  /** A start whose stored version code is the given one (null: this version's), data already unpacked. */
  private static AppHost startWithStoredVersion(String version)
  {
    // Creating the data folder and storing a version makes the launch treat the data as unpacked
    // whenever the version matches.
    AppHost host = new AppHost();
    File data = new File(host.application.getExternalFilesDir(null), AppService.DATA_FOLDER);
    assertTrue(data.mkdirs());
    prefs(host).edit().putString(VERSION_KEY, version == null ? App.getVersionCode(host.application) : version).commit();
    host.grant(AppHost.PERMISSIONS);
    host.launch(null);
    return host;
  }

  private static SharedPreferences prefs(AppHost host)
  {
    // The preferences file is named after App's class and opened with mode 0 (private).
    return host.application.getSharedPreferences(App.class.getName(), 0);
  }

  private static ApiRequest request(String id)
  {
    // A minimal request with an empty JSON body; only its id is checked later.
    ApiRequest request = new ApiRequest();
    request.id = id;
    request.data = "{}";
    return request;
  }

  private static String requestIds()
  {
    List<Object> ids = new ArrayList<>();
    // The first argument of each processRequest call is the request id, listed in call order.
    for (ShadowNatives.Call call : ShadowNatives.calls("processRequest"))
      ids.add(call.args[0]);
    return ids.toString();
  }

  /** A start that runs until the location fallback listens, as it does within a second of the launch. */
  private static AppHost startLocating()
  {
    AppHost host = AppHost.start();
    // The wait uses real time while idling the looper, up to AppHost's 10 s limit.
    host.waitFor(() -> !locations(host).getLocationUpdateListeners().isEmpty());
    return host;
  }

  private static ShadowLocationManager locations(AppHost host)
  {
    return shadowOf((LocationManager) host.application.getSystemService(Context.LOCATION_SERVICE));
  }

  /** Finished and stopped; the surface going away after that leaves the scheduler quiet. */
  private static void assertStopped(AppHost host)
  {
    assertTrue(host.app().isFinishing());
    assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    assertNotNull(ShadowNatives.last("exit"));
    // Removing the surface after the exit must not restart anything: 2 s later the checks below
    // still hold.
    host.destroySurface();
    host.run(2000);
    // The scheduler's handler must hold no pending message of that code, there must be no
    // foreground notification, and no location listener may remain.
    assertFalse(FrameScheduler.getInstance().handler.hasMessages(1));
    assertNull(shadowOf(host.service.get()).getLastForegroundNotification());
    assertTrue(locations(host).getLocationUpdateListeners().isEmpty());
  }
}
