/*
 * Renders through EGL on a plain SurfaceView and forwards the holder's surface lifecycle to a
 * Renderer, while the caller decides when to draw and swap. EglHelper owns the display, context
 * and surface. surfaceCreated builds the context and surface, surfaceChanged rebuilds them when
 * they are missing, and surfaceDestroyed tears them down. A renderer must be set before the
 * surface callbacks fire, since they call it without a null check.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.opengles.GL10;

public class MGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public MGLSurfaceView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	/**
	 * Finishes the helper's current EGL state before the renderer is switched.
	 */
	public final void setRenderer(Renderer renderer) {
		eglHelper.finish();
		this.renderer = renderer;
	}

	public final void setupEgl() {
		eglHelper.start(new EglConfigChooser());
	}

	public final void swapBuffers() {
		// Drawing is skipped while there is no context or surface, for example after a context
		// loss until the surface is created again.
		if(!(eglHelper.context == null || eglHelper.context == EGL10.EGL_NO_CONTEXT || eglHelper.surface == null || eglHelper.surface == EGL10.EGL_NO_SURFACE)) {
			if(!eglHelper.makeCurrent())
				EglHelper.logError("MGLSurfaceView", "eglMakeCurrent", eglHelper.egl.eglGetError());
			renderer.drawFrame(gl);
			int err = EGL10.EGL_SUCCESS;
			if(!eglHelper.egl.eglSwapBuffers(eglHelper.display, eglHelper.surface))
				err = eglHelper.egl.eglGetError();
			switch(err) {
				case EGL10.EGL_SUCCESS:
					break;
					
				// A lost context cannot be reused, so both the surface and the context are
				// destroyed; the next surfaceChanged finds no surface and runs surfaceCreated
				// again.
				case EGL11.EGL_CONTEXT_LOST:
				{
					Log.i("zalritro", "egl context lost tid=" + getId());
					eglHelper.destroySurface();
					eglHelper.destroyContext();
					break;
				}

				default:
					EglHelper.logError("MGLSurfaceView", "eglSwapBuffers", err);
					break;
			}
		}
	}
	
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int w, int h) {
        if (!eglHelper.hasSurface()) {
            surfaceCreated(surfaceHolder);
        }
        
        // Still having no surface after recreating means creation failed, so the renderer is not
        // told the new size.
        if (!eglHelper.hasSurface()) {
            Log.e("MGLSurfaceView" , "surfaceChanged - surface is not valid");
            return;
        }
        
		renderer.onSurfaceChanged(gl, w, h);
	}

	public void surfaceCreated(SurfaceHolder surfaceHolder) {
        eglHelper.initialize();
		gl = (GL10) eglHelper.context.getGL();
        if(eglHelper.createSurface(surfaceHolder))
    		renderer.onSurfaceCreated(gl);
	}

	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

        if (eglHelper.hasSurface()) {
            // Made current so the renderer's teardown runs with this context bound.
            eglHelper.makeCurrent();
            renderer.onSurfaceDestroyed();
            eglHelper.destroySurface();
        }
        eglHelper.destroyContext();
        gl = null;
	}

	public interface Renderer { 

		public abstract void onSurfaceCreated(GL10 gl);

		public abstract void onSurfaceChanged(GL10 gl, int w, int h);
	
		public abstract void onSurfaceDestroyed();

		public abstract void drawFrame(GL10 gl);
	}

	private final EglHelper eglHelper = new EglHelper();
	private Renderer renderer;
	private GL10 gl;

}
