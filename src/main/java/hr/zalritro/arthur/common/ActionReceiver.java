/*
 * Routes local broadcast actions to the App activity it was built with. Each action string in the
 * switch maps to one step on that activity: initialization, the splash end, finishing, showing or
 * hiding progress, moving to the back, requesting permissions, toggling keep-screen-on, or
 * starting an activity for a result. Actions not listed reach the default branch and are ignored.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.app.ActivityCompat;
import android.view.Window;
import android.view.WindowManager;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

final class ActionReceiver extends BroadcastReceiver
{
  final App app;

  ActionReceiver(App app)
  {
    this.app = app;
  }

  @Override
  public final void onReceive(Context context, Intent intent)
  {
    // The action must be non-null, since a switch on a null String throws NullPointerException.
    switch (intent.getAction())
    {
    case "hr.zalritro.dp.common.app_initialized":
      App.onAppInitialized(this.app);
      break;
    case "hr.zalritro.dp.common.splash_finished":
      // Orientation is released after the splash only when native code has not locked it.
      if (Natives.lockedOrientation() == 0)
        this.app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
      CarLinkManager.getInstance().onSplashFinished();
      break;
    case "hr.zalritro.dp.common.app_finished":
      this.app.finish();
      break;
    case "hr.zalritro.dp.common.show_progress":
      // The show extra defaults to true, so an intent without it shows progress. Only an explicit
      // false dismisses, and dismissing is skipped while the activity is finishing.
      if (intent.getBooleanExtra("show", true))
      {
        App.showProgress(this.app, intent.getStringExtra("progress_text"));
        break;
      }
      if (!this.app.isFinishing())
        this.app.dismissProgress();
      break;
    case "com.mobilenavigation.display.back":
      this.app.moveTaskToBack(true);
      break;
    case "hr.zalritro.dp.common.ask_permission":
      // The callback key becomes the request code (-1 when absent), and the result arrives through
      // the activity's permission result callback.
      ActivityCompat.requestPermissions(this.app, intent.getStringArrayExtra("permissions"), intent.getIntExtra("callback_key", -1));
      break;
    case "hr.zalritro.dp.common.sleep":
    {
      // keeps the screen on unless sleep is requested
      Window window = this.app.getWindow();
      if (window != null)
      {
        // The extra named extra set to true clears keep-screen-on so the device may sleep; false
        // or absent adds the flag back. A null window changes nothing.
        if (intent.getBooleanExtra("extra", false))
        {
          window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          break;
        }
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }
      break;
    }
    case "hr.zalritro.dp.common.goto_url":
      // The extra named intent is the Intent to start, and requestCode defaults to 0 when absent.
      this.app.startActivityForResult(intent.getParcelableExtra("intent"), intent.getIntExtra("requestCode", 0));
      break;
    default:
      break;
    }
  }
}
