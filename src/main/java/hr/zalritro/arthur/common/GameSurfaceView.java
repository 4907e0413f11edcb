/*
 * GL surface view that acts as a frame source for the scheduler and forwards keys and touches to
 * its native window. The renderer sets windowHandle when the surface is created and resets it to 0
 * when it is destroyed. Each input method checks the handle first and ignores input while it is 0.
 * Keys are first remapped by the car link, then sent to native code as key codes or Unicode
 * characters.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

public final class GameSurfaceView extends MGLSurfaceView
  implements FrameSource
{
  /**
   * Car mode captured at surface creation; the renderer compares it on each size change to detect
   * a mode switch.
   */
  int carMode;
  protected final FrameScheduler frameScheduler;
  protected TouchHandler touchHandler;
  /**
   * Native window id, 0 while no surface exists.
   */
  protected long windowHandle;

  public GameSurfaceView(Context context)
  {
    super(context);
    this.windowHandle = 0L;
    this.touchHandler = new TouchHandler();
    // getInstance must already return a scheduler, so FrameScheduler.create has to run before any
    // view is built.
    this.frameScheduler = FrameScheduler.getInstance();
    setupEgl();
    setRenderer(new SurfaceRenderer(this));
    setFocusable(true);
    setFocusableInTouchMode(true);
    requestFocus();
  }

  /**
   * The car link's DPI wins; 0 from it means none is set, and the App's value is used instead.
   */
  public final int getScreenDpi()
  {
    int dpi = CarLinkManager.getInstance().getScreenDpi();
    if (dpi == 0)
      dpi = App.getScreenDpi(this);
    return dpi;
  }

  @Override
  public final boolean isReady()
  {
    // Ready only with a native window and a non-zero laid-out size; otherwise processFrame retries
    // in 16 ms.
    return (this.windowHandle != 0L) && (getWidth() != 0) && (getHeight() != 0);
  }

  /**
   * Draws through the scheduler and swaps buffers only when native prepareFrame succeeds. It
   * always returns false.
   */
  @Override
  public final boolean onFrame()
  {
    if (this.windowHandle == 0L)
      Logger.error(this, "screen was destroyed");
    else if (this.frameScheduler.prepareFrame(this.windowHandle))
      swapBuffers();
    return false;
  }

  @Override
  public final boolean onKeyDown(int keyCode, KeyEvent event)
  {
    if (this.windowHandle == 0L)
      return false;
    // A mapped value of -1 swallows the key: it is consumed and never reaches native code.
    int key = CarLinkManager.getInstance().mapKeyCode(keyCode);
    if (key == -1)
      return true;
    // volume and media keys are not consumed
    switch (key)
    {
    case KeyEvent.KEYCODE_VOLUME_UP:
    case KeyEvent.KEYCODE_VOLUME_DOWN:
    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
    case KeyEvent.KEYCODE_MEDIA_STOP:
    case KeyEvent.KEYCODE_MEDIA_NEXT:
    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
    case KeyEvent.KEYCODE_MEDIA_REWIND:
    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
    case KeyEvent.KEYCODE_MEDIA_PLAY:
    case KeyEvent.KEYCODE_MEDIA_PAUSE:
    case KeyEvent.KEYCODE_MEDIA_CLOSE:
    case KeyEvent.KEYCODE_MEDIA_EJECT:
    case KeyEvent.KEYCODE_MEDIA_RECORD:
    case KeyEvent.KEYCODE_VOLUME_MUTE:
    case KeyEvent.KEYCODE_MEDIA_AUDIO_TRACK:
    case KeyEvent.KEYCODE_MEDIA_TOP_MENU:
    case KeyEvent.KEYCODE_MEDIA_SKIP_FORWARD:
    case KeyEvent.KEYCODE_MEDIA_SKIP_BACKWARD:
    case KeyEvent.KEYCODE_MEDIA_STEP_FORWARD:
    case KeyEvent.KEYCODE_MEDIA_STEP_BACKWARD:
      return false;
    default:
      break;
    }
    switch (key)
    {
    // Back, menu and search are forwarded as key codes. Other printing keys are
    // forwarded as their Unicode character.
    case KeyEvent.KEYCODE_BACK:
    case KeyEvent.KEYCODE_MENU:
    case KeyEvent.KEYCODE_SEARCH:
      break;
    case KeyEvent.KEYCODE_DEL:
      // delete is sent as backspace
      key = 8;
      break;
    default:
      // With shift held, the A key yields 65 ('A') here instead of its key code.
      if (event.isPrintingKey())
        key = event.getUnicodeChar();
      break;
    }
    // The native return becomes the handled flag, so native code decides whether Android also sees
    // the key.
    return Natives.key(this.windowHandle, key, event.getMetaState(), true);
  }

  /**
   * Mirrors onKeyDown with the down flag false, but has no volume and media pass-through, so those
   * key-ups are sent to native code.
   */
  @Override
  public final boolean onKeyUp(int keyCode, KeyEvent event)
  {
    if (this.windowHandle == 0L)
      return false;
    int key = CarLinkManager.getInstance().mapKeyCode(keyCode);
    if (key == -1)
      return true;
    switch (key)
    {
    case KeyEvent.KEYCODE_BACK:
    case KeyEvent.KEYCODE_MENU:
    case KeyEvent.KEYCODE_SEARCH:
      break;
    case KeyEvent.KEYCODE_DEL:
      key = 8;
      break;
    default:
      if (event.isPrintingKey())
        key = event.getUnicodeChar();
      break;
    }
    return Natives.key(this.windowHandle, key, event.getMetaState(), false);
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event)
  {
    // While a surface exists, touches go to the touch handler with the window id; otherwise they
    // are not consumed.
    return this.windowHandle == 0L ? false : this.touchHandler.onTouch(this.windowHandle, event);
  }
}
