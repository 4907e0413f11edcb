package hr.zalritro.arthur.common;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * Picks the first RGB 565 config with a 16-bit depth buffer, or null when the display has none.
 */
final class EglConfigChooser
{
  private static final int[] ATTRIBUTES = {
      EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5,
      EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE };

  final EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
  {
    EGLConfig[] configs = new EGLConfig[1];
    int[] count = new int[1];
    if (!egl.eglChooseConfig(display, ATTRIBUTES, configs, 1, count) || count[0] == 0)
    {
      EglHelper.logError("EglConfigChooser", "eglChooseConfig", egl.eglGetError());
      return null;
    }
    return configs[0];
  }
}
