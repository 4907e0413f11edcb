package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Renders frames of a native window into an RGB_565 bitmap and draws it onto the surface. Keys and
 * touches are forwarded to that window. The controller is set in surfaceCreated, so isReady and
 * surfaceChanged must not run before it.
 */
final class GameSurfaceView2 extends SurfaceView
        implements SurfaceHolder.Callback, FrameSource
{
    private Bitmap bitmap = null;
    private FrameScheduler controller;
    private TouchHandler touchHandler = null;

    private long nativeWindow = 0;
    private boolean sizePending = false;
    private SurfaceHolder holder;


    public GameSurfaceView2(Context context)
    {
        super(context);
        touchHandler = new TouchHandler();
        Logger.debug("Create DpAppView");
        // install surface events handler
        holder = getHolder();
        holder.addCallback(this);
        // receive input events
        setFocusable(true);
        setFocusableInTouchMode(true);
        requestFocus();
    }

    @Override
    public final boolean isReady()
    {
        int width = getWidth();
        int height = getHeight();
        // Creates the bitmap at the current view size if surfaceChanged has not made one yet.
        if (bitmap == null)
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        if (controller.isIdle() || width == 0 || height == 0)
            return false;

        // A pending size is sent to the native side once, and only when the controller is not idle
        // and both sides are non-zero. Otherwise it stays pending for a later call.
        if (sizePending)
            Natives.sizeChanged(nativeWindow, width, height, App.getScreenDpi(this));

        sizePending = false;
        return true;
    }

    @Override
    public final boolean onFrame()
    {
        // A frame is painted only while the surface is valid and the controller has a frame ready.
        if (getHolder().getSurface().isValid())
        {
            if (controller.prepareFrame(nativeWindow))
            {
                controller.paintFrame(nativeWindow, bitmap);
                Canvas canvas = null;
                try
                {
                    // lockCanvas may return null. Unlock is done in finally, and only when a
                    // canvas was locked.
                    canvas = holder.lockCanvas();
                    if (canvas != null)
                        canvas.drawBitmap(bitmap, 0, 0, null);
                } finally {
                    if (canvas != null)
                        holder.unlockCanvasAndPost(canvas);
                }
            }
        }
        return false;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back, menu and search are passed as raw key codes, DEL as backspace (8). Printing keys
        // are passed as their Unicode character. Every other key returns false so the system
        // handles it.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                break;
            case KeyEvent.KEYCODE_DEL:
                keyCode = 8; // backspace
                break;
            default:
                if (event.isPrintingKey())
                    keyCode = event.getUnicodeChar();
                else
                    return false;
                break;
        }
        return Natives.key(nativeWindow, keyCode, event.getMetaState(), true);
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event)
    {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_SEARCH:
                break;
            // DEL is mapped to 8 as in onKeyDown.
            case KeyEvent.KEYCODE_DEL:
                keyCode = 8; // backspace
                break;
            default:
                if (event.isPrintingKey())
                    keyCode = event.getUnicodeChar();
                else
                    return false;
                break;
        }
        return Natives.key(nativeWindow, keyCode, event.getMetaState(), false);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touches go to the current native window handle, which is 0 between surfaceDestroyed and
        // the next surfaceCreated.
        return touchHandler.onTouch(nativeWindow, event);
    }

    /**
     * This is called immediately after the surface is first created. Implementations of this should
     * start up whatever rendering code they desire. Note that only one thread can ever draw into a
     * Surface, so you should not draw into the Surface here if your normal rendering will be in
     * another thread.
     *
     * @param holder The SurfaceHolder whose surface is being created.
     */
    @Override
    public final void surfaceCreated(SurfaceHolder holder)
    {
        Logger.debug("surfaceCreated");
        // prevent screen timeout
        holder.setKeepScreenOn(true);
        controller = FrameScheduler.getInstance();
        // A handle of 0 means no native window. surfaceDestroyed resets it, so each new surface
        // gets a new window.
        if (nativeWindow == 0)
        {
            nativeWindow = Natives.createWindow(0,
                    holder.getSurfaceFrame().width(),
                    holder.getSurfaceFrame().height(),
                    App.getScreenDpi(this),
                    31);
            WindowRegistry.register(nativeWindow, getContext(), 31);
        }
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Logger.debug("surfaceChanged");
        // The bitmap is recreated at the new surface size, and the size is marked pending for
        // isReady to forward.
        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        if (!controller.isIdle())
            controller.pauseFrame(this);
        else
            controller.onBackground(this);

        sizePending = true;
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder)
    {
        Logger.debug("surfaceDestroyed");
        // turn off screen timeout disabling
        holder.setKeepScreenOn(false);
        controller.onForeground(this);
        Natives.destroyWindow(nativeWindow);

        // Unregistered after destruction, then zeroed so surfaceCreated creates a fresh window.
        WindowRegistry.unregister(nativeWindow);
        nativeWindow = 0;
    }
}
