/*
 * Runnable that prepares and then starts the car link, in that order, through the shared
 * CarLinkManager instance.
 */
package hr.zalritro.arthur.common;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

final class FrameTask
  implements Runnable
{
  final App app;

  FrameTask(App app)
  {
    this.app = app;
  }

  @Override
  public final void run()
  {
    CarLinkManager.getInstance().prepare();
    CarLinkManager.getInstance().start();
  }
}
