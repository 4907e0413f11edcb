/*
 * Keeps the soft keyboard in step with window focus. On each focus change, if the callback's
 * editor is shown, the keyboard for the callback's display is shown on gain and hidden on loss.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.widget.RelativeLayout;

final class KeyboardLayout extends RelativeLayout
{
  final TextInputCallback callback;

  public KeyboardLayout(TextInputCallback callback, Context context)
  {
    super(context);
    this.callback = callback;
  }

  @Override
  public final void onWindowFocusChanged(boolean hasFocus)
  {
    super.onWindowFocusChanged(hasFocus);
    InputEditText editor = this.callback.editor();
    if ((editor != null) && (editor.isShown()))
      TextInputCallback.showKeyboard(this.callback.mDisplayID, hasFocus);
  }
}
