/*
 * Keeps a static handle to the application object and tracks the resumed activity through
 * lifecycle callbacks it registers on itself; only resume and pause events change that state.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application: installs the API reply handler and knows the activity in front.
 */
public class AppClass extends Application implements Application.ActivityLifecycleCallbacks
{
  private static AppClass instance;
  private Activity activity;

  public static AppClass getInstance()
  {
    return instance;
  }

  /** The resumed activity, or null when none is in front. */
  public Activity getActivity()
  {
    return activity;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    // getInstance() returns null until this line has run.
    instance = this;
    ResponseDispatcher.install();
    registerActivityLifecycleCallbacks(this);
  }

  @Override
  public void onActivityResumed(Activity activity)
  {
    this.activity = activity;
  }

  @Override
  public void onActivityPaused(Activity activity)
  {
    // The identity check keeps a late pause of one activity from clearing another that has already
    // resumed: if A resumes, then B resumes, then A pauses, activity stays B.
    if (this.activity == activity)
      this.activity = null;
  }

  @Override public void onActivityCreated(Activity activity, Bundle state) { }
  @Override public void onActivityStarted(Activity activity) { }
  @Override public void onActivityStopped(Activity activity) { }
  @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
  @Override public void onActivityDestroyed(Activity activity) { }
}
