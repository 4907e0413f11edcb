package hr.zalritro.arthur.common;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

/**
 * A video overlay on one display. Its MediaLifecycleListener resumes it when the app starts again while
 * it is visible and its media is prepared.
 */
public class ArthurMediaView
{
  static final int STATUS_NONE = 0, STATUS_PREPARING = 1, STATUS_PAUSED = 2, STATUS_PLAYING = 3, STATUS_ERROR = -1;

  final FrameLayout mFrame;
  private final VideoView mVideo;
  private int mStatus = STATUS_NONE;

  public ArthurMediaView(long id)
  {
    Context context = WindowRegistry.getContext(id);
    mFrame = new FrameLayout(context);
    mVideo = new VideoView(context);
    // an overlay of the engine's window: the engine's view keeps the key focus the VideoView asks for
    mFrame.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
    mFrame.addView(mVideo, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
    {
      @Override
      public void onPrepared(MediaPlayer player)
      {
        // a play() made while preparing has the VideoView start on its own
        if (mStatus == STATUS_PREPARING)
          mStatus = STATUS_PAUSED;
      }
    });
    mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
    {
      @Override
      public void onCompletion(MediaPlayer player)
      {
        mStatus = STATUS_PAUSED;
      }
    });
    mVideo.setOnErrorListener(new MediaPlayer.OnErrorListener()
    {
      @Override
      public boolean onError(MediaPlayer player, int what, int extra)
      {
        mStatus = STATUS_ERROR;
        return true;
      }
    });
    WindowRegistry.addView(id, mFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    WindowRegistry.addListener(new MediaLifecycleListener(this));
  }

  public void load(String url)
  {
    mStatus = STATUS_PREPARING;
    mVideo.setVideoURI(Uri.parse(url));
  }

  public void play()
  {
    mVideo.start();
    mStatus = STATUS_PLAYING;
  }

  public int status()
  {
    return mStatus;
  }
}
