/*
 * Each EGL object is created lazily and kept across calls, so initialize() can be called again and
 * fills in only what is missing. createSurface() relies on the display, config and context set up
 * there. Failures are logged with the error code in hex and never thrown.
 */
package hr.zalritro.arthur.common;

import android.util.Log;
import android.view.SurfaceHolder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Owns the EGL display, context and window surface of one MGLSurfaceView. start() takes the config
 * chooser, initialize() opens the display and makes the context once a surface exists, finish()
 * releases everything.
 */
final class EglHelper
{
  EGL10 egl;
  EGLDisplay display;
  EGLConfig config;
  EGLContext context;
  EGLSurface surface;
  private EglConfigChooser chooser;

  static void logError(String tag, String function, int error)
  {
    Log.e(tag, function + " failed: 0x" + Integer.toHexString(error));
  }

  final void start(EglConfigChooser chooser)
  {
    this.chooser = chooser;
  }

  final void initialize()
  {
    if (egl == null)
      egl = (EGL10) EGLContext.getEGL();
    if (display == null)
    {
      display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
      // A failed display is only logged, and later calls use the returned value as it is.
      if (display == EGL10.EGL_NO_DISPLAY || !egl.eglInitialize(display, new int[2]))
        logError("EglHelper", "eglInitialize", egl.eglGetError());
    }
    // A failed create stores EGL_NO_CONTEXT, so the next initialize() tries again.
    if (context == null || context == EGL10.EGL_NO_CONTEXT)
    {
      // start() must have set the chooser before this, and config is null when no matching config
      // exists.
      config = chooser.chooseConfig(egl, display);
      context = egl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT, null);
      if (context == null || context == EGL10.EGL_NO_CONTEXT)
      {
        logError("EglHelper", "eglCreateContext", egl.eglGetError());
        context = EGL10.EGL_NO_CONTEXT;
      }
    }
  }

  /** A window surface for the holder, made current. False when either step fails. */
  final boolean createSurface(SurfaceHolder holder)
  {
    // Any earlier surface is released first, so calling this again for a new holder does not leave
    // one behind.
    destroySurface();
    surface = egl.eglCreateWindowSurface(display, config, holder, null);
    if (surface == null || surface == EGL10.EGL_NO_SURFACE)
    {
      logError("EglHelper", "eglCreateWindowSurface", egl.eglGetError());
      surface = null;
      return false;
    }
    if (!makeCurrent())
    {
      logError("EglHelper", "eglMakeCurrent", egl.eglGetError());
      // The surface is kept here, so hasSurface() stays true and destroySurface() still releases
      // it later.
      return false;
    }
    return true;
  }

  final boolean makeCurrent()
  {
    return egl.eglMakeCurrent(display, surface, surface, context);
  }

  final boolean hasSurface()
  {
    return surface != null && surface != EGL10.EGL_NO_SURFACE;
  }

  final void destroySurface()
  {
    if (hasSurface())
    {
      egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
      egl.eglDestroySurface(display, surface);
    }
    surface = null;
  }

  final void destroyContext()
  {
    if (context != null && context != EGL10.EGL_NO_CONTEXT)
      egl.eglDestroyContext(display, context);
    context = null;
  }

  final void finish()
  {
    // egl is set first in initialize(), so when it is null nothing was created.
    if (egl == null)
      return;
    // The surface and context belong to the display, so they are released before eglTerminate.
    destroySurface();
    destroyContext();
    if (display != null)
      egl.eglTerminate(display);
    display = null;
  }
}
