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
  private static boolean focusHeld;

  public static int getDefaultStream()
  {
    return AudioManager.STREAM_MUSIC;
  }

  public static synchronized int getVoiceCmdDelay()
  {
    return focusHeld ? VOICE_CMD_DELAY_MS : 0;
  }

  public static synchronized void audioFocusRequested()
  {
    focusHeld = true;
  }

  public static synchronized void audioFocusAbandoned()
  {
    focusHeld = false;
  }
}
