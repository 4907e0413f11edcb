package hr.zalritro.arthur.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import hr.zalritro.arthur.common.gps.FusedLocationReceiver;
import hr.zalritro.arthur.common.permission.PermissionHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launcher activity: asks for the account and phone permissions, starts AppService, and shows
 * the engine's surface once the service reports the engine initialized.
 */
public class App extends Activity
{
  private ActionReceiver receiver;
  private ProgressDialog progress;

  public static void launch(Context context)
  {
    context.startActivity(new Intent(context, App.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  /**
   * The bitmap view when the engine asks for software rendering, else the GL view. The frame task
   * is handed to the scheduler, which runs it once the screen is on.
   */
  static void onAppInitialized(App app)
  {
    View view = Natives.forceSoftwareRendering() ? new GameSurfaceView2(app) : new GameSurfaceView(app);
    app.setContentView(view);
    FrameScheduler scheduler = FrameScheduler.getInstance();
    synchronized (scheduler.lock)
    {
      scheduler.screenOn = true;
      scheduler.frameTask = new FrameTask(app);
    }
  }

  static void onPermissionsGranted(App app)
  {
    Intent intent = new Intent(app, AppService.class);
    if (app.getIntent().getExtras() != null)
      intent.putExtras(app.getIntent().getExtras());
    app.startService(intent);
    // the engine runs on from an earlier activity, which the service has told already
    if (FrameScheduler.getInstance() != null && Natives.initialized())
      onAppInitialized(app);
  }

  static void showProgress(App app, String text)
  {
    if (app.progress == null)
    {
      app.progress = new ProgressDialog(app);
      app.progress.setCancelable(false);
    }
    app.progress.setMessage(text);
    app.progress.show();
  }

  static void confirmExit(App app)
  {
    FrameScheduler scheduler = FrameScheduler.getInstance();
    if (scheduler == null)
      app.finish();
    else
      scheduler.finishApp();
  }

  public static String getVersionCode(Context context)
  {
    try
    {
      return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return "0";
    }
  }

  public static String getVersionName(Context context)
  {
    try
    {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
    catch (PackageManager.NameNotFoundException e)
    {
      return "";
    }
  }

  public static int getScreenDpi(View view)
  {
    return view.getResources().getDisplayMetrics().densityDpi;
  }

  final void dismissProgress()
  {
    if (progress != null)
      progress.dismiss();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // held until the splash is finished
    setRequestedOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
        ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    receiver = new ActionReceiver(this);
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] { "hr.zalritro.dp.common.app_initialized", "hr.zalritro.dp.common.splash_finished",
        "hr.zalritro.dp.common.app_finished", "hr.zalritro.dp.common.show_progress", "com.mobilenavigation.display.back",
        "hr.zalritro.dp.common.ask_permission", "hr.zalritro.dp.common.sleep", "hr.zalritro.dp.common.goto_url" })
      filter.addAction(action);
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    PermissionHelper.requestPermissionsForActivity(this,
        new String[] { Manifest.permission.GET_ACCOUNTS, Manifest.permission.READ_PHONE_STATE },
        new PermissionResultListener(this));
  }

  @Override
  protected void onNewIntent(Intent intent)
  {
    super.onNewIntent(intent);
    // a push message opened while the app runs goes to the service like the first one
    if (FCMIntentService.hasMessageData(intent))
      startService(new Intent(this, AppService.class).putExtras(intent.getExtras()));
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    WindowRegistry.notifyStart();
  }

  @Override
  protected void onStop()
  {
    WindowRegistry.notifyStop();
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    dismissProgress();
    super.onDestroy();
  }

  /** Reached when the engine's view does not take the back key. */
  @Override
  public void onBackPressed()
  {
    new AlertDialog.Builder(this)
        .setMessage(R.string.exit_message)
        .setPositiveButton(android.R.string.ok, new ExitClickListener(this))
        .setNegativeButton(android.R.string.cancel, null)
        .show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    PermissionHelper.dispatchResult(requestCode, permissions, grantResults);
  }

  /**
   * A result for a launch made with an engine callback goes back to the engine under that
   * callback's name; the location settings resolution goes to FusedLocationReceiver.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    String callback = Callback.response_map.get(requestCode);
    if (callback != null)
    {
      Callback.response_map.remove(requestCode);
      ApiRequest request = new ApiRequest();
      request.id = callback;
      try
      {
        request.data = new JSONObject().put("result", resultCode)
            .put("data", data == null ? null : data.toUri(0)).toString();
      }
      catch (JSONException e)
      {
        request.data = "{}";
      }
      FrameScheduler.enqueue(request);
    }
    else if (requestCode == FusedLocationReceiver.REQUEST_CHECK_SETTINGS)
      FusedLocationReceiver.onActivityResult(resultCode);
  }
}
