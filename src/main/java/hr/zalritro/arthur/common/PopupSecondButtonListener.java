package hr.zalritro.arthur.common;

/**
 * The popup's second button: done() then reads 2.
 */
final class PopupSecondButtonListener extends PopupFirstButtonListener
{
  PopupSecondButtonListener(NativePopup popup)
  {
    super(popup, 1);
  }
}
