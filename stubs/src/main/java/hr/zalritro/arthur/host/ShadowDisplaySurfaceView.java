/*
 * STAND-IN for the device's display compositor. A Robolectric shadow of SurfaceView, registered in
 * src/test/resources/robolectric.properties: its holder has a real Surface and the view's frame,
 * and the host calls create() and destroy() where the system would create and destroy the surface.
 */
package hr.zalritro.arthur.host;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDisplaySurfaceView extends ShadowSurfaceView {
	/** The holder of a surface that the host creates. */
	public static class DisplayHolder extends FakeSurfaceHolder {
		private final Rect frame = new Rect();
		private Surface surface;
		public int posted;

		@Override
		public Surface getSurface() {
			return surface;
		}

		@Override
		public Rect getSurfaceFrame() {
			return frame;
		}

		@Override
		public Canvas lockCanvas() {
			return surface == null ? null : surface.lockCanvas(frame);
		}

		@Override
		public void unlockCanvasAndPost(Canvas canvas) {
			surface.unlockCanvasAndPost(canvas);
			posted++;
		}

		/** A surface of the given size: its callbacks learn of it as they would on a device. */
		public void create(int width, int height) {
			frame.set(0, 0, width, height);
			surface = new Surface(new SurfaceTexture(0));
			for (SurfaceHolder.Callback callback : getCallbacks())
				callback.surfaceCreated(this);
			for (SurfaceHolder.Callback callback : getCallbacks())
				callback.surfaceChanged(this, 4, width, height);
		}

		public void destroy() {
			for (SurfaceHolder.Callback callback : getCallbacks())
				callback.surfaceDestroyed(this);
			surface.release();
			surface = null;
		}
	}

	private final DisplayHolder holder = new DisplayHolder();

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	@Override
	public DisplayHolder getFakeSurfaceHolder() {
		return holder;
	}
}
