package hr.zalritro.arthur.common;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import hr.zalritro.arthur.common.carlink.CarLinkManager;
import hr.zalritro.arthur.host.ShadowDisplaySurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;

/**
 * The host's part of a run, as Android would play it: launches App from its manifest entry,
 * creates the service it asks for, lets the loopers and background tasks run, and creates the
 * surfaces the system would create.
 */
final class AppHost
{
  static final String[] PERMISSIONS = { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE,
      Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.RECORD_AUDIO };

  final Application application = RuntimeEnvironment.getApplication();
  ActivityController<App> activity;
  ServiceController<AppService> service;

  /** A launch with every permission the app asks for granted, and its surface created. */
  static AppHost start()
  {
    AppHost host = new AppHost();
    host.grant(PERMISSIONS);
    host.launch(null);
    host.createSurface();
    return host;
  }

  void grant(String... permissions)
  {
    shadowOf(application).grantPermissions(permissions);
  }

  /** Launches App as the launcher does; the extras, when given, ride on the launch intent. */
  void launch(Intent extras)
  {
    Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    if (extras != null)
      intent.putExtras(extras);
    activity = Robolectric.buildActivity(App.class, intent).setup();
    idle();
    startRequestedService();
  }

  /** Creates and starts AppService if the app asked for it, and waits for its start task. */
  void startRequestedService()
  {
    Intent intent = shadowOf(application).getNextStartedService();
    if (intent == null)
      return;
    if (service == null)
      service = Robolectric.buildService(AppService.class, intent).create();
    service.withIntent(intent).startCommand(0, 1);
    waitFor(() -> service.get().inForeground || !service.get().needsAssetCopy() && Natives.initialized());
  }

  App app()
  {
    return activity.get();
  }

  /** The engine's view, once the app shows it. */
  View engineView()
  {
    ViewGroup content = app().findViewById(android.R.id.content);
    return content.getChildCount() == 0 ? null : content.getChildAt(0);
  }

  ShadowDisplaySurfaceView.DisplayHolder holder(View view)
  {
    return ((ShadowDisplaySurfaceView) Shadow.extract((SurfaceView) view)).getFakeSurfaceHolder();
  }

  /** Creates the surface of the engine's view at the view's laid-out size. */
  void createSurface()
  {
    View view = engineView();
    holder(view).create(view.getWidth(), view.getHeight());
    idle();
  }

  void destroySurface()
  {
    holder(engineView()).destroy();
    idle();
  }

  void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets the main looper run for the given time, frames and ticks included. */
  void run(long millis)
  {
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
  }

  /** Idles the main looper until the condition holds, for at most 10 s. */
  void waitFor(java.util.function.BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 10000;
    idle();
    while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
    {
      try { Thread.sleep(10); } catch (InterruptedException e) { return; }
      idle();
    }
    idle();
  }

  /**
   * Back to a fresh engine, car link and app state between runs: Robolectric keeps the app's
   * static state from one test to the next.
   */
  static void reset()
  {
    Callback.destroy();
    ShadowNatives.reset();
    CarLinkManager.reset();
    com.google.firebase.FirebaseApp.reset();
    clear(WindowRegistry.class, "sInstances");
    clear(WindowRegistry.class, "sListeners");
    clear(FrameScheduler.class, "pendingRequests");
    clear(hr.zalritro.arthur.common.permission.PermissionHelper.class, "pendingCallbacks");
    Callback.response_map.clear();
    // the last run's App stays registered for the local broadcasts otherwise
    org.robolectric.util.ReflectionHelpers.setStaticField(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
  }

  private static void clear(Class<?> owner, String field)
  {
    Object value = org.robolectric.util.ReflectionHelpers.getStaticField(owner, field);
    if (value instanceof java.util.Map)
      ((java.util.Map<?, ?>) value).clear();
    else
      ((java.util.Collection<?>) value).clear();
  }
}
