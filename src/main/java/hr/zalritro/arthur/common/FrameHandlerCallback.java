/*
 * Handles the frame scheduler's main-looper messages: 1 is the idle tick, 2 a background frame
 * step, 3 a second-screen command and 4 a frame for one source. It reads and writes the
 * scheduler's fields directly, and runs on the main looper that the scheduler's handler uses.
 */
package hr.zalritro.arthur.common;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

final class FrameHandlerCallback
  implements Handler.Callback
{
  final FrameScheduler scheduler;

  FrameHandlerCallback(FrameScheduler scheduler)
  {
    this.scheduler = scheduler;
  }

  @Override
  public final boolean handleMessage(Message message)
  {
    switch (message.what)
    {
    case 1:
    {
      // background tick, repeated every second while no source is drawing
      long start = SystemClock.uptimeMillis();
      // Clearing queued ticks first keeps at most one tick pending, so the loop never doubles up.
      this.scheduler.handler.removeMessages(1);
      // The tick stops once any source is registered, because that source's frame messages take
      // over.
      if (!this.scheduler.isIdle())
        return true;
      if (!this.scheduler.frameReady())
        this.scheduler.gpsTracker.stopGps();
      // The delay subtracts the time this tick took: 30 ms of work gives 970 ms. A tick that took
      // over a second gives a negative delay, and the message goes out at once.
      this.scheduler.handler.sendEmptyMessageDelayed(1, 1000L - (SystemClock.uptimeMillis() - start));
      return true;
    }
    case 2:
      if (!this.scheduler.frameReady())
        this.scheduler.gpsTracker.stopGps();
      else if (!this.scheduler.framePrepared)
        this.scheduler.runPendingTask();
      return true;
    case 3:
      synchronized (this.scheduler.lock)
      {
        Logger.debug("BG_SECOND_SCREEN_CMD");
        if (this.scheduler.screenOn)
          this.scheduler.gpsTracker.startGps();
        else
          this.scheduler.handler.sendEmptyMessage(1);
        if (this.scheduler.pendingCommand != null)
        {
          // The command runs under the lock and is cleared after running, so it executes once.
          this.scheduler.pendingCommand.run();
          this.scheduler.pendingCommand = null;
        }
        return true;
      }
    case 4:
      // frame for the source carried in the message
      FrameScheduler.processFrame(this.scheduler, (FrameSource)message.obj);
      return true;
    default:
      return false;
    }
  }
}
