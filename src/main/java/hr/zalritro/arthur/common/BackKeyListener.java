/*
 * Sends the back key from a text-input view to native code for the callback's display, unless the
 * car link intercepts back; other keys pass through unhandled.
 */
package hr.zalritro.arthur.common;

import android.view.KeyEvent;
import android.view.View;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

final class BackKeyListener
  implements View.OnKeyListener
{
  final TextInputCallback callback;

  BackKeyListener(TextInputCallback callback)
  {
    this.callback = callback;
  }

  @Override
  public final boolean onKey(View view, int keyCode, KeyEvent event)
  {
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      if (!CarLinkManager.isBackKeyIntercepted())
        Natives.key(this.callback.mDisplayID, keyCode, event.getMetaState(), event.getAction() == KeyEvent.ACTION_DOWN);
      // Back is consumed even when intercepted, so the view never handles it itself.
      return true;
    }
    return false;
  }
}
