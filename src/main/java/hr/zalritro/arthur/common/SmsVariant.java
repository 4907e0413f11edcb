package hr.zalritro.arthur.common;

/**
 * Which way of sending an SMS worked, cached by Callback.
 */
final class SmsVariant
{
  static final int UNKNOWN = 0;
  static final int LEGACY = 1;
  static final int KITKAT = 2;
}
