/*
 * A drawable target for the scheduler: isReady gates each frame and onFrame draws it.
 */
package hr.zalritro.arthur.common;

public interface FrameSource
{
  boolean isReady();

  boolean onFrame();
}
