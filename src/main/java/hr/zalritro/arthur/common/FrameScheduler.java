/*
 * Drives the native frame loop for the app's service from a main-looper Handler. A registered
 * FrameSource gets a message-4 frame about every 16 ms through processFrame; with no sources, a
 * once-a-second tick calls frameReady instead. Each step lets native code work, then handleResult
 * records one-time initialization and intro completion, sends one queued ApiRequest and runs any
 * pending command. onBackground adds sources and onForeground removes them, and negative native
 * results end the app through finishApp. create must run before getInstance returns a scheduler.
 */
package hr.zalritro.arthur.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import hr.zalritro.arthur.common.gps.GpsTracker;

import java.util.ArrayList;
import java.util.LinkedList;

public final class FrameScheduler
{
  /**
   * Static FIFO of requests for native code. handleResult sends at most one per call, and only
   * after initialization.
   */
  private static LinkedList<ApiRequest> pendingRequests = new LinkedList<>();
  /**
   * Set by create. getInstance returns null until then, and a later create replaces it.
   */
  private static FrameScheduler instance = null;
  private boolean backgrounded;
  final GpsTracker gpsTracker;
  Handler handler;
  /**
   * Result of the last native prepareFrame. frameReady resets it, and message 2 runs the pending
   * task only while it is false.
   */
  boolean framePrepared;
  /**
   * Sources currently driven by message-4 frames; an empty list means idle.
   */
  ArrayList<FrameSource> frameSources = new ArrayList<>();
  boolean screenOn;
  final AppService service;
  boolean appInitialized = false;
  private boolean introDone = false;
  /**
   * Held while frameTask or pendingCommand is run and cleared.
   */
  final Object lock = new Object();
  Runnable frameTask;
  Runnable pendingCommand;

  private FrameScheduler(AppService service)
  {
    this.service = service;
    this.gpsTracker = new GpsTracker(this.service);
    this.handler = new Handler(Looper.getMainLooper(), new FrameHandlerCallback(this));
  }

  public static FrameScheduler create(AppService service)
  {
    FrameScheduler scheduler = new FrameScheduler(service);
    instance = scheduler;
    return scheduler;
  }

  public static void enqueue(ApiRequest request)
  {
    pendingRequests.add(request);
  }

  public static FrameScheduler getInstance()
  {
    return instance;
  }

  /**
   * Does once-per-run bookkeeping, then either schedules a relaunch for result -2 and returns -2
   * unchanged, or sends one queued request, runs the pending command and returns 0. processFrame
   * treats a negative return as a reason to finish, so -2 ends the app after scheduling the
   * relaunch.
   */
  private int handleResult(int result)
  {
    // The version code is stored under the app_initialized key the first time native code reports
    // initialization; appInitialized keeps it from being written again.
    if ((!this.appInitialized) && (Natives.initialized()))
    {
      SharedPreferences preferences = this.service.getSharedPreferences(App.class.getName(), Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("hr.zalritro.dp.common.app_initialized", App.getVersionCode(this.service));
        editor.commit();
      }
      this.appInitialized = true;
    }
    // splash_finished is sent once, delivered synchronously before this call continues.
    if ((!this.introDone) && (Natives.introFinished()))
    {
      this.introDone = true;
      LocalBroadcastManager.getInstance(this.service).sendBroadcastSync(new Intent("hr.zalritro.dp.common.splash_finished"));
    }
    if (result == -2)
    {
      // relaunch the main activity a second from now
      ((AlarmManager)this.service.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC, System.currentTimeMillis() + 1000L, PendingIntent.getActivity(this.service, 0, new Intent(this.service, App.class).setAction(Intent.ACTION_MAIN).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));
    }
    else
    {
      if (this.appInitialized)
      {
        // Peeking first and removing after the native call means a request leaves the queue only
        // once it has been handed over.
        ApiRequest request = pendingRequests.peek();
        if (request != null)
        {
          Natives.processRequest(request.id, request.data, request.type);
          pendingRequests.remove();
        }
      }
      synchronized (this.lock)
      {
        if (this.pendingCommand != null)
        {
          this.pendingCommand.run();
          this.pendingCommand = null;
        }
        result = 0;
      }
    }
    return result;
  }

  /**
   * Runs one frame for a registered source. A source that is not ready is retried in 16 ms.
   * Otherwise native code processes input: a negative result other than -2 finishes the app, 3
   * broadcasts app_finished without stopping the service, and anything else passes through
   * handleResult before the source draws and the next frame is scheduled.
   */
  static void processFrame(FrameScheduler scheduler, FrameSource source)
  {
    // A frame for a source no longer listed is dropped with a warning, which ends that source's
    // loop.
    if (!scheduler.frameSources.contains(source))
    {
      Logger.warn(scheduler, "onFrame() when in background!");
    }
    else
    {
      long start = System.currentTimeMillis();
      if (!source.isReady())
      {
        scheduler.scheduleFrame(source, 16L);
      }
      else
      {
        scheduler.gpsTracker.checkForGps();
        int result = Natives.processInputs();
        // -2 goes on to handleResult, which schedules the relaunch before the app finishes
        if (result < 0 && result != -2)
        {
          scheduler.finishApp();
        }
        else if (result == 3)
        {
          LocalBroadcastManager.getInstance(scheduler.service).sendBroadcastSync(new Intent("hr.zalritro.dp.common.app_finished"));
        }
        else if (scheduler.handleResult(result) < 0)
        {
          scheduler.finishApp();
        }
        else
        {
          source.onFrame();
          // Keeps a 16 ms period: a frame taking 10 ms is next scheduled in 6 ms, and one taking
          // 20 ms gives -4, which scheduleFrame sends at once.
          scheduler.scheduleFrame(source, 16L - (System.currentTimeMillis() - start));
        }
      }
    }
  }

  /**
   * Replaces any queued frame for this source, so each source has at most one pending message 4; a
   * delay of zero or less sends immediately.
   */
  private void scheduleFrame(FrameSource source, long delay)
  {
    this.handler.removeMessages(4, source);
    Message message = this.handler.obtainMessage(4, source);
    if (delay > 0L)
      this.handler.sendMessageDelayed(message, delay);
    else
      this.handler.sendMessage(message);
  }

  /**
   * app_finished is delivered synchronously, so the App's receiver finishes the activity before
   * the service stops.
   */
  final void finishApp()
  {
    LocalBroadcastManager.getInstance(this.service).sendBroadcastSync(new Intent("hr.zalritro.dp.common.app_finished"));
    this.service.stopSelfCleanly();
  }

  /**
   * Runs frameTask once, only while the screen is on, then clears it; with the screen off it stays
   * queued for a later call.
   */
  final void runPendingTask()
  {
    synchronized (this.lock)
    {
      if ((this.screenOn) && (this.frameTask != null))
      {
        this.frameTask.run();
        this.frameTask = null;
      }
    }
  }

  /**
   * Runs the pending task, if any, before passing the window and target to native painting.
   */
  public final void paintFrame(long windowHandle, Object target)
  {
    runPendingTask();
    Natives.paintFrame(windowHandle, target);
  }

  /**
   * Registers the source and starts its frame loop. Idle ticks and background steps are cancelled,
   * the foreground notification is removed, GPS starts, and the first frame is posted at once. A
   * source already listed is not added twice.
   */
  public final void onBackground(FrameSource source)
  {
    if (!this.frameSources.contains(source))
      this.frameSources.add(source);
    this.handler.removeMessages(4, source);
    this.handler.removeMessages(1);
    this.handler.removeMessages(2);
    this.service.stopForeground(true);
    this.backgrounded = true;
    this.gpsTracker.startGps();
    Natives.background(false);
    scheduleFrame(source, 0L);
  }

  public final boolean prepareFrame(long windowHandle)
  {
    // When native preparation fails, the pending task still gets its chance to run.
    this.framePrepared = Natives.prepareFrame(windowHandle);
    if (!this.framePrepared)
      runPendingTask();
    return this.framePrepared;
  }

  /**
   * Unregisters the source, cancels its frames, then acts on Natives.background(true): -1 finishes
   * the app, 1 restarts the idle tick (stopping GPS when the screen is off), and any other value
   * restarts it only when no source remains. For the two game views it then puts the service in
   * the foreground with a notification that opens App.
   */
  public final void onForeground(FrameSource source)
  {
    if (this.frameSources.contains(source))
      this.frameSources.remove(source);
    this.handler.removeMessages(4, source);
    switch (Natives.background(true))
    {
    case -1:
      finishApp();
      return;
    case 1:
      if (!this.screenOn)
      {
        this.gpsTracker.stopGps();
        this.backgrounded = false;
      }
      this.handler.sendEmptyMessage(1);
      break;
    default:
      if (isIdle())
        this.handler.sendEmptyMessage(1);
      break;
    }
    if ((source instanceof GameSurfaceView) || (source instanceof GameSurfaceView2))
    {
      Intent intent = new Intent(service, App.class);
      // Tapping the notification returns to the existing App.
      intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      intent.setComponent(new ComponentName(service, App.class));
      PendingIntent activity = PendingIntent.getActivity(service.getApplicationContext(), 0, intent, 0);
      NotificationCompat.Builder builder = new NotificationCompat.Builder(service).setContentTitle(service.getText(ResourceIds.notificationTitle))
        .setContentText(service.getText(ResourceIds.notificationText)).setContentIntent(activity).setAutoCancel(false);
      AppService.configureNotification(service, builder);
      service.startForeground(43, builder.build());
    }
  }

  /**
   * Like onBackground, but it neither adds the source nor touches the notification or GPS. A -1
   * from native code finishes the app; otherwise ticks are cancelled and a frame is posted at
   * once. That frame is processed only if the source is already in frameSources.
   */
  public final void pauseFrame(FrameSource source)
  {
    if (Natives.background(true) == -1)
    {
      finishApp();
    }
    else
    {
      this.handler.removeMessages(4, source);
      this.handler.removeMessages(1);
      this.handler.removeMessages(2);
      this.backgrounded = true;
      Natives.background(false);
      scheduleFrame(source, 0L);
    }
  }

  /**
   * Background step used while no source draws. It checks GPS only while backgrounded, clears
   * framePrepared and runs handleResult(1) for bookkeeping, then asks native code for a background
   * frame. It returns false only when that result is negative and the screen is off, which also
   * clears backgrounded; the message handler then stops GPS.
   */
  public final boolean frameReady()
  {
    boolean ready = false;
    if (this.backgrounded)
      this.gpsTracker.checkForGps();
    this.framePrepared = false;
    handleResult(1);
    if ((Natives.backgroundFrame() < 0) && (!this.screenOn))
      this.backgrounded = false;
    else
      ready = true;
    return ready;
  }

  public final boolean isIdle()
  {
    return this.frameSources.size() == 0;
  }
}
