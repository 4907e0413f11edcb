package hr.zalritro.arthur.common;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches the app under Robolectric as a new user would, lets it run
 * for two seconds and prints what came of it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
  @Test
  public void start()
  {
    AppHost host = AppHost.start();
    host.run(2000);
    System.out.println("== App started: " + host.app().getClass().getName() + ", finishing=" + host.app().isFinishing());
    System.out.println("== AppService up: " + (host.service != null) + ", data in " + host.service.get().dataDir);
    System.out.println("== engine init: " + ShadowNatives.calls("init"));
    System.out.println("== windows created: " + ShadowNatives.calls("createWindow"));
    System.out.println("== frames painted: " + ShadowNatives.framesPainted);
    System.out.println("== on screen: " + host.engineView().getClass().getSimpleName() + " "
        + host.engineView().getWidth() + "x" + host.engineView().getHeight());
  }
}
