/*
 * On any editor action, hides the keyboard for the callback's display and records in mDone whether
 * that action counts as completion.
 */
package hr.zalritro.arthur.common;

import android.view.KeyEvent;
import android.widget.TextView;

final class EditorActionListener
  implements TextView.OnEditorActionListener
{
  final TextInputCallback callback;

  EditorActionListener(TextInputCallback callback)
  {
    this.callback = callback;
  }

  @Override
  public final boolean onEditorAction(TextView view, int actionId, KeyEvent event)
  {
    TextInputCallback.showKeyboard(this.callback.mDisplayID, false);
    // Action 0 (IME_NULL, e.g. a plain Enter) or the id mapped from mReturnType counts as done;
    // any other action sets mDone false.
    if ((actionId != 0) && (actionId != TextInputCallback.cvtReturnType(this.callback.mReturnType)))
      this.callback.mDone = false;
    else
      this.callback.mDone = true;
    return true;
  }
}
