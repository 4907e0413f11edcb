package hr.zalritro.arthur.common.permission;

import android.util.Base64;

/**
 * Base64 in one line, with no line breaks.
 */
public final class Base64Encoder
{
	public static String encode(byte[] data)
	{
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
