package hr.zalritro.arthur.common;

/**
 * The popup's third button: done() then reads 3.
 */
final class PopupThirdButtonListener extends PopupFirstButtonListener
{
  PopupThirdButtonListener(NativePopup popup)
  {
    super(popup, 2);
  }
}
