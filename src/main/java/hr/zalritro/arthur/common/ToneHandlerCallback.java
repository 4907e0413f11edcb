package hr.zalritro.arthur.common;

import android.os.Handler;
import android.os.Message;

/**
 * On the tone thread: plays the PCM bytes of each tone message through the tone player.
 */
final class ToneHandlerCallback implements Handler.Callback
{
  static final int PLAY_TONE_MSG = 1;
  final Callback callback;

  ToneHandlerCallback(Callback callback)
  {
    this.callback = callback;
  }

  @Override
  public final boolean handleMessage(Message message)
  {
    if (message.what != PLAY_TONE_MSG)
      return false;
    AudioTrackPlayer player = callback.mToneData;
    if (player != null)
    {
      player.play();
      player.write((byte[]) message.obj);
      player.stop();
    }
    return true;
  }
}
