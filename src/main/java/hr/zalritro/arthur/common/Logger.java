/*
 * Every method writes through android.util.Log under the single TAG and differs only in level and
 * in whether a caller or throwable is attached; text builds each message line, while exception
 * passes its where string through with no prefix.
 */
package hr.zalritro.arthur.common;

import android.util.Log;

/**
 * Logging over android.util.Log under one tag. A caller object, where given, prefixes the message
 * with its class name.
 */
public final class Logger
{
  static final String TAG = "zalritro";

  /**
   * A null caller leaves the message alone, with String.valueOf turning a null message into
   * "null"; otherwise the caller's simple class name is prefixed, so a Callback instance and
   * "ready" give "Callback: ready".
   */
  private static String text(Object caller, String message)
  {
    return caller == null ? String.valueOf(message) : caller.getClass().getSimpleName() + ": " + message;
  }

  public static void debug(String message) { Log.d(TAG, text(null, message)); }
  public static void debug(Object caller, String message) { Log.d(TAG, text(caller, message)); }
  public static void debug(Object caller, String message, Throwable e) { Log.d(TAG, text(caller, message), e); }

  public static void info(String message) { Log.i(TAG, text(null, message)); }

  /**
   * log and print both write at info level, the same as info.
   */
  public static void log(String message) { Log.i(TAG, text(null, message)); }
  public static void log(Object caller, String message, Throwable e) { Log.i(TAG, text(caller, message), e); }
  public static void print(String message) { Log.i(TAG, text(null, message)); }

  public static void warn(String message) { Log.w(TAG, text(null, message)); }
  public static void warn(Object caller, String message) { Log.w(TAG, text(caller, message)); }
  /**
   * logWarning writes exactly what warn(Object, String) writes.
   */
  public static void logWarning(Object caller, String message) { Log.w(TAG, text(caller, message)); }

  public static void error(String message) { Log.e(TAG, text(null, message)); }
  public static void error(Object caller, String message) { Log.e(TAG, text(caller, message)); }
  public static void error(Object caller, String message, Throwable e) { Log.e(TAG, text(caller, message), e); }
  public static void logError(Object caller, String message, Throwable e) { Log.e(TAG, text(caller, message), e); }
  public static void logErrorMessage(String message) { Log.e(TAG, text(null, message)); }
  public static void exception(String where, Throwable e) { Log.e(TAG, where, e); }
}
