/*
 * Dialog button handler that passes a click on any button to App.confirmExit for the App it was
 * built with.
 */
package hr.zalritro.arthur.common;

import android.content.DialogInterface;

final class ExitClickListener
  implements DialogInterface.OnClickListener
{
  final App app;

  ExitClickListener(App app)
  {
    this.app = app;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    App.confirmExit(this.app);
  }
}
