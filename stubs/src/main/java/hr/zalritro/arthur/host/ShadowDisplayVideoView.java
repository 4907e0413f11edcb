/*
 * STAND-IN for the device's display compositor, for VideoView: Robolectric's own VideoView shadow
 * does not extend the host's SurfaceView shadow, so VideoView takes the host's, with its surface
 * holder (see ShadowDisplaySurfaceView). Registered in src/test/resources/robolectric.properties.
 */
package hr.zalritro.arthur.host;

import android.widget.VideoView;

import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class ShadowDisplayVideoView extends ShadowDisplaySurfaceView {
}
