/*
 * Keeps the callback's mText equal to the full editor text after every change; the before and on
 * change hooks do nothing.
 */
package hr.zalritro.arthur.common;

import android.text.Editable;
import android.text.TextWatcher;

final class TextChangeWatcher
  implements TextWatcher
{
  final TextInputCallback callback;

  TextChangeWatcher(TextInputCallback callback)
  {
    this.callback = callback;
  }

  @Override
  public final void afterTextChanged(Editable editable)
  {
    this.callback.mText = editable.toString();
  }

  @Override
  public final void beforeTextChanged(CharSequence text, int start, int count, int after)
  {
  }

  @Override
  public final void onTextChanged(CharSequence text, int start, int before, int count)
  {
  }
}
