package hr.zalritro.arthur.common;

/**
 * The codes are explicit rather than ordinals, so reordering the constants does not change them.
 */
public enum PermissionStatus
{
    UNAVAILABLE(0),     // The requested permission type is not available on the device.
    DENIED(1),          // The user denied the permission.
    UNDETERMINED(2),    // The user has not yet decided about the permission.
    LIMITED(3),
    GRANTED(4);         // The user allowed the permission.

    public final int code;
    PermissionStatus(int val)
    {
        code = val;
    }
}
