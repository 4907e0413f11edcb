package hr.zalritro.arthur.common;

import android.view.MotionEvent;

/**
 * Hands a view's touches to the engine's window: every pointer's id and position, with the phase
 * 0 down, 1 move, 2 up, 3 cancelled.
 */
final class TouchHandler
{
  static final int PHASE_DOWN = 0, PHASE_MOVE = 1, PHASE_UP = 2, PHASE_CANCEL = 3;
  private long[] ids = new long[10];
  private int[] xs = new int[10];
  private int[] ys = new int[10];

  final boolean onTouch(long window, MotionEvent event)
  {
    int phase;
    switch (event.getActionMasked())
    {
    case MotionEvent.ACTION_DOWN:
    case MotionEvent.ACTION_POINTER_DOWN:
      phase = PHASE_DOWN;
      break;
    case MotionEvent.ACTION_MOVE:
      phase = PHASE_MOVE;
      break;
    case MotionEvent.ACTION_UP:
    case MotionEvent.ACTION_POINTER_UP:
      phase = PHASE_UP;
      break;
    case MotionEvent.ACTION_CANCEL:
      phase = PHASE_CANCEL;
      break;
    default:
      return false;
    }
    int count = event.getPointerCount();
    if (count > ids.length)
    {
      ids = new long[count];
      xs = new int[count];
      ys = new int[count];
    }
    // a pointer going down or up is the only one reported; a move reports them all
    if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
    {
      int index = event.getActionIndex();
      fill(0, event, index);
      count = 1;
    }
    else
    {
      for (int i = 0; i < count; i++)
        fill(i, event, i);
    }
    Natives.touchEvent(window, phase, ids, xs, ys, count);
    return true;
  }

  private void fill(int slot, MotionEvent event, int index)
  {
    ids[slot] = event.getPointerId(index);
    xs[slot] = (int) event.getX(index);
    ys[slot] = (int) event.getY(index);
  }
}
