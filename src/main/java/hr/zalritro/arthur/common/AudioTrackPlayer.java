package hr.zalritro.arthur.common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * A 16-bit PCM stream for the engine: type 1 is mono, 2 stereo. Playing holds a transient audio
 * focus that lets other audio duck; stopping gives it back.
 */
final class AudioTrackPlayer
{
  private final AudioManager audioManager;
  private final int stream;
  private AudioTrack track;

  AudioTrackPlayer(AudioManager audioManager, int stream, int rate, int type, int defBufferSize)
  {
    this(audioManager, stream, new AudioTrack(stream, rate, channelMask(type), AudioFormat.ENCODING_PCM_16BIT,
        getBufferSize(rate, type, defBufferSize), AudioTrack.MODE_STREAM));
  }

  AudioTrackPlayer(AudioManager audioManager, AudioTrack track)
  {
    this(audioManager, track.getStreamType(), track);
  }

  private AudioTrackPlayer(AudioManager audioManager, int stream, AudioTrack track)
  {
    this.audioManager = audioManager;
    this.stream = stream;
    this.track = track;
  }

  private static int channelMask(int type)
  {
    return type == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO;
  }

  /** The platform's minimum for the format, or the default when that is larger or unknown. */
  static int getBufferSize(int rate, int type, int defBufferSize)
  {
    int minimum = AudioTrack.getMinBufferSize(rate, channelMask(type), AudioFormat.ENCODING_PCM_16BIT);
    return minimum > defBufferSize ? minimum : defBufferSize;
  }

  final void play()
  {
    if (track == null)
      return;
    audioManager.requestAudioFocus(null, stream, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
    track.play();
  }

  final int write(byte[] buffer)
  {
    return track == null ? 0 : track.write(buffer, 0, buffer.length);
  }

  /** Stops once what was written has played. */
  final void stop()
  {
    if (track == null)
      return;
    track.stop();
    audioManager.abandonAudioFocus(null);
  }

  final void release()
  {
    if (track != null)
      track.release();
    track = null;
  }
}
