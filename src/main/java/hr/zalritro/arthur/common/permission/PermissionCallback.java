/*
 * Receives the requested permissions and their grant results, matched by index.
 */
package hr.zalritro.arthur.common.permission;

public interface PermissionCallback
{
	public void onPermissionResult(String[] permissions, int[] grantResult);
}
