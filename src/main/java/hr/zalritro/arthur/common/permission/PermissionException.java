/*
 * Checked exception for permission failures, with an optional message.
 */
package hr.zalritro.arthur.common.permission;

public final class PermissionException
	extends Exception
{
	public PermissionException() { }
	public PermissionException(String message) { super(message); }
}
