/*
 * Handles a permission result by checking the account and phone permissions again, without reading
 * the passed arrays.
 */
package hr.zalritro.arthur.common;

import android.app.AlertDialog;

import hr.zalritro.arthur.common.permission.PermissionCallback;
import hr.zalritro.arthur.common.permission.PermissionHelper;

final class PermissionResultListener
  implements PermissionCallback
{
  final App app;

  PermissionResultListener(App app)
  {
    this.app = app;
  }

  @Override
  public final void onPermissionResult(String[] permissions, int[] grantResults)
  {
    // If those permissions are held, the App continues. Otherwise a non-cancelable dialog explains
    // why, and its single button finishes the App, so the user cannot dismiss it and stay.
    if (PermissionHelper.hasAccountPhonePermissions(this.app))
    {
      App.onPermissionsGranted(this.app);
    }
    else
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.app);
      builder.setMessage(this.app.getString(ResourceIds.permissionRationale));
      builder.setPositiveButton(android.R.string.ok, new FinishClickListener(this));
      builder.setCancelable(false);
      builder.show();
    }
  }
}
