package hr.zalritro.arthur.common;

import android.view.View;

/**
 * Records the popup's first button as the choice and closes the dialog; done() then reads 1.
 */
class PopupFirstButtonListener implements View.OnClickListener
{
  final NativePopup popup;
  private final int index;

  PopupFirstButtonListener(NativePopup popup)
  {
    this(popup, 0);
  }

  PopupFirstButtonListener(NativePopup popup, int index)
  {
    this.popup = popup;
    this.index = index;
  }

  @Override
  public final void onClick(View view)
  {
    popup.mSelected = index;
    if (popup.mDialog != null)
      popup.mDialog.dismiss();
  }
}
