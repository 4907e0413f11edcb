/*
 * Holds the camera limit and distance that dispatch reads for category 8.
 */
package hr.zalritro.arthur.api;

public final class CameraInfo {
    public int cameraLimit;
    public int cameraDistance;
}
