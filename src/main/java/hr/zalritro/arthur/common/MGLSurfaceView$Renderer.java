package hr.zalritro.arthur.common;

import javax.microedition.khronos.opengles.GL10;

/**
 * MGLSurfaceView calls drawFrame inside swapBuffers(), just before the buffer swap.
 */
public interface MGLSurfaceView$Renderer { 

	public abstract void onSurfaceCreated(GL10 gl);

	public abstract void onSurfaceChanged(GL10 gl, int w, int h);
	
	public abstract void onSurfaceDestroyed();

	public abstract void drawFrame(GL10 gl);
}
