package hr.zalritro.arthur.common.permission;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import hr.zalritro.arthur.common.Logger;

import java.util.HashMap;

// manages runtime permission requests
@SuppressLint("UseSparseArrays")
public final class PermissionHelper
{
	/**
	 * Callbacks waiting for a result, keyed by request code, which comes from the callback's
	 * hashCode and stays within the 16 bits that activities accept. Registering the same callback
	 * again replaces its entry.
	 */
	static HashMap<Integer, PermissionCallback> pendingCallbacks = new HashMap<Integer, PermissionCallback>();

	// used in activity callbacks
	public static void dispatchResult(int requestCode, String[] permissions, int[] permissionResults)
	{
		// An unknown or already dispatched code is only logged.
		if(!pendingCallbacks.containsKey(requestCode))
		{
			Logger.warn("onRequestPermissionsResult: callback not found, code: " + requestCode);
			Logger.warn("onRequestPermissionsResult: permissions: " + TextUtils.join(",", permissions));
			return;
		}

		// The entry is removed only after the callback returns.
		pendingCallbacks.get(requestCode).onPermissionResult(permissions, permissionResults);
		pendingCallbacks.remove(requestCode);
	}

	// called from activities
	public static void requestPermissionsForActivity(Activity context, String[] permissions, PermissionCallback callback)
	{
		// One slot per permission. It is filled even when some are denied, but only passed to the
		// callback when all are granted.
		int[] permissionResults = new int[permissions.length];

		// do a quick immediate check (checkPermissions will fill out permissionResults)
		if(checkPermissions(context, permissions, permissionResults))
		{
			// callback with PERMISSION_GRANTED - nobody is sending dialogs, and unregister will _not_ happen
			callback.onPermissionResult(permissions, permissionResults);
			return;
		}

		// The same callback object always yields the same code, so a repeated request replaces the
		// pending entry.
		int callbackCode = (callback.hashCode() & 0x7fff) + 1;
		pendingCallbacks.put(callbackCode, callback);

		// ask for the permissions at runtime
		// onRequestPermissionsResult in activity context will forward results to PermissionHelper
		ActivityCompat.requestPermissions(context, permissions, callbackCode);
	}

	// forwards the permission request to the activity through a local broadcast
	public static void requestPermissionsForContext(Context context, String[] permissions, PermissionCallback callback)
	{
		int permissionResults[] = new int[permissions.length];
		// A code of 0 means all were granted, so no broadcast is sent.
		int callbackCode = 0;

		if(checkPermissions(context, permissions, permissionResults))
			callback.onPermissionResult(permissions, permissionResults);
		else
		{
			// no permission yet, hook into pendingCallbacks, send ask_permission request to activity
			callbackCode = (callback.hashCode() & 0x7fff) + 1;
			pendingCallbacks.put(callbackCode, callback);
		}

		// send broadcast if permission(s) weren't granted
		if(callbackCode != 0)
			LocalBroadcastManager
				.getInstance(context)
				.sendBroadcast(
					new Intent("hr.zalritro.dp.common.ask_permission")
							.putExtra("permissions", permissions)
							.putExtra("callback_key", callbackCode));
	}

	// checks the account and phone state permissions
	public static boolean hasAccountPhonePermissions(Activity context)
	{
		// The result array must have one slot per permission, two here.
		return checkPermissions(context,
			new String[]
			{
				Manifest.permission.GET_ACCOUNTS,
				Manifest.permission.READ_PHONE_STATE,
			},
			new int[] { -1, -1 } // dummy array, we just need a destination for checkPermissions
		);
	}

	/**
	 * True if any permission needs a rationale. Stops at the first one.
	 */
	public static boolean shouldShowRationale(Activity activity, String[] permissions)
	{
		boolean result = false;

		for(int i = 0; i < permissions.length; i++)
			if(ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]))
			{
				result = true;
				break;
			}

		return result;
	}

	/**
	 * Like checkPermissions, but fills no results. An empty array gives true.
	 */
	public static boolean hasPermissions(Context context, String[] perms)
	{
		for(int i = 0; i < perms.length; i++)
			if(ContextCompat.checkSelfPermission(context, perms[i]) != PackageManager.PERMISSION_GRANTED)
				return false;

		return true;
	}

	/**
	 * Every slot is filled even after a denial. Empty permissions return true.
	 */
	private static boolean checkPermissions(Context context, String[] permissions, int[] permissionResults)
	{
		boolean permissionsGranted = true;

		for(int i = 0; i < permissions.length; i++)
		{
			permissionResults[i] = ContextCompat.checkSelfPermission(context, permissions[i]);
			permissionsGranted &= permissionResults[i] == PackageManager.PERMISSION_GRANTED;
		}

		return permissionsGranted;
	}
}
