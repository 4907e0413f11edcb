/*
 * Covers push messaging, the navigation API bridge and a Play Services task listener under
 * Robolectric. start launches AppHost and takes the engine-facing Callback from ShadowNatives,
 * through which the tests call registration, apiNotification and apiResponse as the engine would.
 * Token results are read back as setMessagingDeviceToken calls, whose first argument is a result
 * code and second the token. Push data enters through FCMIntentService or an activity intent and
 * is checked as processRequest calls, which wait until the engine runs.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;

import hr.zalritro.arthur.api.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** Push messaging, the navigation API and the task failure listener. */
@RunWith(RobolectricTestRunner.class)
public class MessagingApiTest
{
  private Callback callback;

  @Before
  public void setUp()
  {
    AppHost.reset();
  }

  private AppHost start()
  {
    AppHost host = AppHost.start();
    // The callback the app registered with the shadow engine at startup.
    callback = (Callback) ShadowNatives.callback;
    return host;
  }

  private static Object[] lastToken()
  {
    return ShadowNatives.last("setMessagingDeviceToken").args;
  }

  private static void refreshToken()
  {
    // Starting the instance-id service is how a token refresh is triggered here.
    Robolectric.buildService(FCMInstanceIDService.class).create().startCommand(0, 1);
  }

  @Test
  public void registrationAndTokenRefreshReachTheEngine()
  {
    AppHost host = start();
    // Cleared so the subscription check sees only this registration.
    com.google.firebase.messaging.FirebaseMessaging.topics.clear();
    callback.startMessagingRegistration();
    String token = FirebaseInstanceId.getInstance().getToken();
    // Code 0 with the current token, and the app subscribes to the topic "all".
    assertArrayEquals(new Object[] { 0, token }, lastToken());
    assertTrue(com.google.firebase.messaging.FirebaseMessaging.topics.contains("all"));

    refreshToken();
    // The refresh reports a different token, the one the instance id now returns.
    assertNotEquals(token, lastToken()[1]);
    assertArrayEquals(new Object[] { 0, FirebaseInstanceId.getInstance().getToken() }, lastToken());

    shadowOf((NotificationManager) host.application.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
    callback.startMessagingRegistration();
    // With notifications disabled, registration reports -3 and an empty token, and a later refresh
    // reports the same.
    assertArrayEquals(new Object[] { -3, "" }, lastToken());
    // Cleared so the next assertion can only pass on a report made by the refresh itself.
    ShadowNatives.calls.clear();
    refreshToken();
    assertArrayEquals(new Object[] { -3, "" }, lastToken());

    // the resources fail after the app id is read
    com.google.firebase.FirebaseApp.reset();
    Context context = ReflectionHelpers.getField(callback, "mContext");
    ReflectionHelpers.setField(callback, "mContext", new ContextWrapper(context)
    {
      // Counts getResources calls; only the first succeeds.
      int reads;

      @Override
      public Resources getResources()
      {
        if (reads++ > 0)
          throw new IllegalStateException("no resources");
        return super.getResources();
      }
    });
    callback.startMessagingRegistration();
    // A failure after the app id is read reports -2 with an empty token.
    assertArrayEquals(new Object[] { -2, "" }, lastToken());
  }

  @Test
  public void messageDataWaitsForTheEngineThenReachesProcessRequest()
  {
    // Two pushes arrive before the app runs: one with message_data and a sender, one without
    // message_data.
    Robolectric.buildService(FCMIntentService.class, new Intent().putExtra("from", "x").putExtra("message_data", "{\"a\":1}"))
        .create().startCommand(0, 1);
    Robolectric.buildService(FCMIntentService.class, new Intent().putExtra("other", "{}")).create().startCommand(0, 1);
    // Nothing goes to the engine before it runs.
    assertTrue(ShadowNatives.calls("processRequest").isEmpty());

    AppHost host = start();
    host.run(100);
    // Once the engine runs, only the push with message_data arrives, as an empty first argument,
    // the JSON and 0.
    assertEquals("[processRequest[, {\"a\":1}, 0]]", ShadowNatives.calls("processRequest").toString());

    // a notification opened while the app runs
    host.activity.newIntent(new Intent().putExtra("message_data", "{\"b\":2}"));
    // The notification intent reaches the service through startRequestedService before frames run.
    host.startRequestedService();
    host.run(100);
    assertEquals("processRequest[, {\"b\":2}, 0]", ShadowNatives.last("processRequest").toString());
    assertEquals(2, ShadowNatives.calls("processRequest").size());
  }

  @Test
  public void pushOpenedWhileTheArchiveUnpacksReachesTheEngineOnce()
  {
    List<Runnable> unpacking = new ArrayList<>();
    // The unpacking AsyncTask is held in unpacking rather than run, so the push arrives while it
    // is pending.
    ShadowPausedAsyncTask.overrideExecutor(unpacking::add);
    AppHost host = new AppHost();
    host.grant(AppHost.PERMISSIONS);
    host.activity = Robolectric.buildActivity(App.class).setup();
    Intent start = shadowOf(host.application).getNextStartedService();
    host.service = Robolectric.buildService(AppService.class, start).create().startCommand(0, 1);
    host.activity.newIntent(new Intent().putExtra("message_data", "{\"to\":\"Brac\"}"));
    // The second start command, carrying the notification's data, reaches the service before
    // unpacking has run.
    host.service.withIntent(shadowOf(host.application).getNextStartedService()).startCommand(0, 2);
    // Running the held task lets startup continue until the service is in the foreground.
    unpacking.get(0).run();
    host.waitFor(() -> host.service.get().inForeground);
    host.createSurface();
    host.run(100);
    // The push reaches the engine exactly once after unpacking and surface creation.
    assertEquals("[processRequest[, {\"to\":\"Brac\"}, 0]]", ShadowNatives.calls("processRequest").toString());
  }

  @Test
  public void notificationsReachListenersParsed()
  {
    start();
    List<Object> seen = new ArrayList<>();
    // The anonymous listener collects each parsed object in arrival order.
    ApiDispatcher.getInstance().addListener(new ApiListener()
    {
      public void onRouteProgress(RouteProgress progress) { seen.add(progress); }
      public void onAdvice(AdviceInfo advice) { seen.add(advice); }
      public void onSpeedLimit(int speedLimit) { seen.add(speedLimit); }
      public void onCamera(CameraInfo camera) { seen.add(camera); }
    });
    callback.apiNotification(1, "{\"is_active\":true,\"total_dist\":900,\"dtg\":400,\"ttg_to_next\":30}");
    // lanes, last first: lane 2 (right, masked U-turn left) matches nothing, lane 1 (straight and
    // U-turn left) is masked straight, lane 0 (straight) has no mask
    callback.apiNotification(2, "{\"advice_type\":3,\"dtg\":120,\"next_street_name\":\"Ilica\",\"advice_text\":\"undefined\","
        + "\"lane_info\":[1,17,260],\"masked_lane_info\":[513,1040],\"route\":{\"dtg\":500}}");
    // equal lanes, all masked: none; no route
    callback.apiNotification(2, "{\"lane_info\":[1,1],\"masked_lane_info\":[1,513]}");
    // Types 4 and 8 carry a speed limit and a camera; type 16 and text that is not JSON add
    // nothing, leaving five entries.
    callback.apiNotification(4, "{\"speed_limit\":50}");
    callback.apiNotification(8, "{\"camera_limit\":70,\"camera_distance\":300}");
    callback.apiNotification(16, "{}");
    callback.apiNotification(4, "not json");
    assertEquals(5, seen.size());

    RouteProgress progress = (RouteProgress) seen.get(0);
    assertTrue(progress.isActive);
    assertEquals(Arrays.asList(900, 400, 30), Arrays.asList(progress.totalDist, progress.dtg, progress.ttgToNext));
    AdviceInfo advice = (AdviceInfo) seen.get(1);
    assertEquals(Arrays.asList(3, 120, 500), Arrays.asList(advice.adviceType, advice.distanceToGo, advice.route.dtg));
    // An advice_text of "undefined" and a missing current street both come out as empty strings.
    assertEquals(Arrays.asList("Ilica", "", ""), Arrays.asList(advice.nextStreetName, advice.currentStreetName, advice.adviceText));
    assertEquals(Arrays.asList(TurnType.STRAIGHT__LEFT, TurnType.__STRAIGHT), advice.laneInfo);
    AdviceInfo bare = (AdviceInfo) seen.get(2);
    assertTrue(bare.laneInfo.isEmpty());
    assertNull(bare.route);
    assertEquals(50, seen.get(3));
    CameraInfo camera = (CameraInfo) seen.get(4);
    assertEquals(Arrays.asList(70, 300), Arrays.asList(camera.cameraLimit, camera.cameraDistance));
  }

  @Test
  public void responseReachesTheListenerWaitingOnItsRequestOnce()
  {
    start();
    List<JSONObject> replies = new ArrayList<>();
    MessageHandler.instance.addListener(7, replies::add);
    callback.apiResponse(0, "{\"request_id\":8}");
    callback.apiResponse(0, "{\"request_id\":7,\"ok\":true}");
    callback.apiResponse(0, "{\"request_id\":7,\"ok\":false}");
    // Id 8 has no listener, the first reply for 7 is delivered, and the second reply for 7 is not.
    assertEquals(1, replies.size());
    assertTrue(replies.get(0).optBoolean("ok"));
  }

  @Test
  public void taskListenerRunsOnTheExecutorForAFailedTaskOnly() throws Exception
  {
    List<Runnable> queued = new ArrayList<>();
    List<Exception> told = new ArrayList<>();
    // Loaded by name and built through reflection.
    Class<?> type = Class.forName("com.google.android.gms.tasks.OnFailureCompletionListener");
    Exception failure = new Exception("failed");
    for (OnFailureListener listener : new OnFailureListener[] { told::add, null })
    {
      // The executor only queues; nothing runs until the test runs the queued task.
      Object completionListener = ReflectionHelpers.callConstructor(type, from(Executor.class, (Executor) queued::add), from(OnFailureListener.class, listener));
      for (Task<?> task : new Task<?>[] { Tasks.forResult(null), Tasks.forException(failure) })
        ReflectionHelpers.callInstanceMethod(completionListener, "onComplete", from(Task.class, task));
    }
    // Of four onComplete calls, only the failed task with a non-null listener queues work, and the
    // listener is not called before that runnable runs.
    assertEquals(1, queued.size());
    assertTrue(told.isEmpty());
    queued.get(0).run();
    assertEquals(Arrays.asList(failure), told);
  }
}
