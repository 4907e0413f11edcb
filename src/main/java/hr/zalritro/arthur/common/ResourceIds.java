/*
 * Constants naming generated R.string ids, so shared code reads the Firebase settings,
 * notification texts, permission rationale, device id order and location notice through one class.
 */
package hr.zalritro.arthur.common;

/**
 * The resource ids the shared code reads, kept in one place.
 */
public final class ResourceIds
{
  public static final int firebaseAppId = R.string.firebase_app_id;
  public static final int firebaseApiKey = R.string.firebase_api_key;
  public static final int firebaseDatabaseUrl = R.string.firebase_database_url;
  public static final int notificationTitle = R.string.notification_title;
  public static final int notificationText = R.string.notification_text;
  public static final int permissionRationale = R.string.permission_rationale;
  public static final int device_id_order = R.string.device_id_order;
  public static final int gpsNotice = R.string.gps_notice;
}
