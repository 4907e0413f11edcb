package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;

/**
 * The editor of TextInputCallback's overlay.
 */
final class InputEditText extends EditText
{
  InputEditText(Context context)
  {
    super(context);
  }

  /** The selection highlight follows the text colour, at a quarter of its opacity. */
  static void applyTextColor(InputEditText editor, int color)
  {
    editor.setHighlightColor(Color.argb(Color.alpha(color) / 4, Color.red(color), Color.green(color), Color.blue(color)));
  }
}
