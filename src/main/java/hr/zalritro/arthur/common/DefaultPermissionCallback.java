package hr.zalritro.arthur.common;

import android.content.pm.PackageManager;

import hr.zalritro.arthur.common.permission.PermissionCallback;

/**
 * Takes the outcome of the permissions the engine asks for; the engine reads it back through
 * platform-check://, so the outcome is only logged here.
 */
final class DefaultPermissionCallback implements PermissionCallback
{
  final Callback callback;

  DefaultPermissionCallback(Callback callback)
  {
    this.callback = callback;
  }

  @Override
  public final void onPermissionResult(String[] permissions, int[] grantResults)
  {
    for (int i = 0; i < permissions.length && i < grantResults.length; i++)
      Logger.debug(callback, permissions[i] + (grantResults[i] == PackageManager.PERMISSION_GRANTED ? " granted" : " denied"));
  }
}
