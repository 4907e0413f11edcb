package hr.zalritro.arthur.common;

import android.media.AudioManager;

/**
 * Audio settings shared by the engine's callbacks, and whether the app's own speech holds the
 * audio focus.
 */
public final class AppLifecycle
{
  /** How long a voice command waits while the app's own speech holds the audio focus. */
  static final int VOICE_CMD_DELAY_MS = 1000;
  private static int focusRequests;

  public static int getDefaultStream()
  {
    return AudioManager.STREAM_MUSIC;
  }

  public static synchronized int getVoiceCmdDelay()
  {
    return focusRequests > 0 ? VOICE_CMD_DELAY_MS : 0;
  }

  public static synchronized void audioFocusRequested()
  {
    focusRequests++;
  }

  public static synchronized void audioFocusAbandoned()
  {
    if (focusRequests > 0)
      focusRequests--;
  }
}
