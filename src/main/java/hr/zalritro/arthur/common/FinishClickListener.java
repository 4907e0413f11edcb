/*
 * Dialog button handler for the permission refusal dialog: a click on any button finishes the App
 * held by the permission listener it was built with.
 */
package hr.zalritro.arthur.common;

import android.content.DialogInterface;

final class FinishClickListener
  implements DialogInterface.OnClickListener
{
  final PermissionResultListener listener;

  FinishClickListener(PermissionResultListener listener)
  {
    this.listener = listener;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.listener.app.finish();
  }
}
