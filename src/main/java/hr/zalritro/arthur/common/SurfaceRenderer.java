/*
 * Renderer for GameSurfaceView that ties the GL surface lifecycle to a native window and the frame
 * scheduler. Surface creation reuses or creates a native window for the current car mode,
 * registers it, and starts the view's frame loop through onBackground. Destruction clears native
 * resources, zeroes the handle and stops the loop through onForeground. A car mode change seen on
 * resize is handled as a destroy followed by a create.
 */
package hr.zalritro.arthur.common;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

import javax.microedition.khronos.opengles.GL10;

final class SurfaceRenderer
  implements MGLSurfaceView.Renderer
{
  final GameSurfaceView view;

  SurfaceRenderer(GameSurfaceView view)
  {
    this.view = view;
  }

  @Override
  public final void drawFrame(GL10 gl)
  {
    // Nothing is drawn while no native window exists.
    if (this.view.windowHandle != 0L)
    {
      gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
      this.view.frameScheduler.paintFrame(this.view.windowHandle, null);
      CarLinkManager.getInstance().onFramePainted();
    }
  }

  @Override
  public final void onSurfaceChanged(GL10 gl, int width, int height)
  {
    Logger.debug(this, "onSurfaceChanged : " + this.view.windowHandle + ", " + width + ", " + height);
    if (CarLinkManager.getInstance().getCarMode() != this.view.carMode)
    {
      Logger.error(this, "onSurfaceChanged: car mode changed");
      onSurfaceDestroyed();
      onSurfaceCreated(gl);
    }
    else
    {
      // The DPI is read again on every size change, so the car link's current value is used.
      Natives.sizeChanged(this.view.windowHandle, width, height, this.view.getScreenDpi());
    }
  }

  @Override
  public final void onSurfaceCreated(GL10 gl)
  {
    Logger.debug(this, "onSurfaceCreated");
    Logger.debug(this, "   Renderer: " + gl.glGetString(GL10.GL_RENDERER));
    this.view.carMode = CarLinkManager.getInstance().getCarMode();
    // An entry registered with this car mode as its flags supplies its id, so a recreated surface
    // gets the same window instead of a new one.
    this.view.windowHandle = WindowRegistry.findIdByFlags(this.view.carMode);
    if (this.view.windowHandle == 0L)
    {
      int width = this.view.getWidth();
      int height = this.view.getHeight();
      this.view.windowHandle = Natives.createWindow(1, width, height, this.view.getScreenDpi(), this.view.carMode);
      Logger.debug(this, "   Created native window: " + this.view.windowHandle);
    }
    Natives.createResources(this.view.windowHandle, this.view.getScreenDpi());
    WindowRegistry.register(this.view.windowHandle, this.view.getContext(), this.view.carMode);
    this.view.frameScheduler.onBackground(this.view);
  }

  @Override
  public final void onSurfaceDestroyed()
  {
    Logger.debug(this, "onSurfaceDestroyed: " + this.view.windowHandle);
    Natives.clearResources(this.view.windowHandle);
    this.view.windowHandle = 0L;
    this.view.carMode = 0;
    this.view.frameScheduler.onForeground(this.view);
  }
}
