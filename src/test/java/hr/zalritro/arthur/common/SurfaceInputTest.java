/*
 * Checks how the engine view gets a native window, is painted frame by frame and gives the window
 * back, on the bitmap path from AppHost.start() and on the GL path from launchGl(), and how keys
 * and touches become key and touchEvent calls on ShadowNatives. On the GL path the test plays the
 * GL thread: it takes the view's renderer by reflection and calls onSurfaceCreated,
 * onSurfaceChanged, drawFrame and onSurfaceDestroyed itself with a recording GL10 proxy. Checks
 * read the latest call of a name through args(), or every call through keyCalls() and the touch
 * loop, after clearing ShadowNatives.calls so only the step under test counts.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The engine's surface on the bitmap path (the engine asks for software rendering)
 * and on the GL path (the test plays the GL thread, calling the view's own renderer, since EGL
 * cannot load here), and the keys and touches that reach the engine's window.
 */
@RunWith(RobolectricTestRunner.class)
public class SurfaceInputTest
{
  private AppHost host;
  private final List<String> glCalls = new ArrayList<>();
  /**
   * Logs each GL10 call as its name plus its arguments; glGetString answers a fixed string and
   * every other method returns null, which Java proxies accept only for void or object returns, as
   * glClear and glGetString are.
   */
  private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class },
      (proxy, method, args) -> {
        glCalls.add(method.getName() + (args == null ? "" : Arrays.toString(args)));
        return method.getName().equals("glGetString") ? "test renderer" : null;
      });

  @Before
  public void setUp()
  {
    AppHost.reset();
  }

  /**
   * The app's local broadcasts outlive a test (one LocalBroadcastManager per sandbox): the app
   * ends here, so its receiver leaves with it.
   */
  @After
  public void tearDown()
  {
    // Only tests that set host have an app to end.
    if (host != null)
      host.activity.pause().stop().destroy();
  }

  private static AppHost launchGl()
  {
    AppHost host = new AppHost();
    host.grant(AppHost.PERMISSIONS);
    // Set before launch so the engine view is built for GL rather than bitmaps.
    ShadowNatives.softwareRendering = false;
    host.launch(null);
    return host;
  }

  private static MGLSurfaceView.Renderer renderer(View view)
  {
    // The renderer is a private field of the view, read by reflection.
    return ReflectionHelpers.getField(view, "renderer");
  }

  private static List<Object> args(String name)
  {
    ShadowNatives.Call call = ShadowNatives.last(name);
    // null when no call of that name was recorded, which the GL test uses to show createWindow was
    // not called again.
    return call == null ? null : Arrays.asList(call.args);
  }

  private static List<Object> list(Object... values)
  {
    return Arrays.asList(values);
  }

  /** Presses and releases each key through the activity; returns what each down and up gave. */
  private static List<Boolean> press(AppHost host, KeyEvent... downs)
  {
    List<Boolean> handled = new ArrayList<>();
    for (KeyEvent down : downs)
    {
      handled.add(host.app().dispatchKeyEvent(down));
      // The up event is made from the down by changeAction, keeping code and meta; the list gets
      // two entries per key, down first.
      handled.add(host.app().dispatchKeyEvent(KeyEvent.changeAction(down, KeyEvent.ACTION_UP)));
    }
    return handled;
  }

  private static KeyEvent key(int code)
  {
    return new KeyEvent(KeyEvent.ACTION_DOWN, code);
  }

  /** The engine's key calls as "down:key:meta" / "up:key:meta", after a clear. */
  private static List<String> keyCalls(long window)
  {
    List<String> result = new ArrayList<>();
    for (ShadowNatives.Call call : ShadowNatives.calls("key"))
    {
      // Each key call holds (window, key, meta, down), and every one must target the given window.
      assertEquals(window, call.args[0]);
      result.add(((Boolean) call.args[3] ? "down:" : "up:") + call.args[1] + ":" + call.args[2]);
    }
    return result;
  }

  @Test
  public void bitmapSurfaceGetsAWindowIsPaintedEachFrameAndHandsItBack()
  {
    host = AppHost.start();
    View view = host.engineView();
    assertTrue(view instanceof GameSurfaceView2);
    int w = view.getWidth(), h = view.getHeight(), dpi = App.getScreenDpi(view);
    long window = ShadowNatives.windows.get(0);
    // On the bitmap path createWindow gets (0, width, height, dpi, 31); the GL path passes 1 first
    // and the car mode last.
    assertEquals(list(0, w, h, dpi, 31), args("createWindow"));
    assertSame(host.app(), WindowRegistry.getContext(window));
    FrameScheduler scheduler = FrameScheduler.getInstance();
    host.run(100);
    assertEquals(list(window, w, h, dpi), args("sizeChanged"));
    assertTrue(scheduler.frameSources.contains(view));
    assertTrue(ShadowNatives.framesPainted > 2);
    // Each painted frame is posted to the holder once, so the two counters match.
    assertEquals(ShadowNatives.framesPainted, host.holder(view).posted);
    assertTrue(CarLinkManager.getInstance().started);
    ShadowService service = shadowOf(host.service.get());
    // With a surface up the service's foreground is stopped; losing the surface puts it back in
    // the foreground with notification 43.
    assertTrue(service.isForegroundStopped());

    host.destroySurface();
    assertEquals(list(window), args("destroyWindow"));
    assertNull(WindowRegistry.getContext(window));
    assertTrue(scheduler.isIdle());
    assertTrue(ShadowNatives.background);
    assertEquals(43, service.getLastForegroundNotificationId());
    assertFalse(service.isForegroundStopped());
    int painted = ShadowNatives.framesPainted;
    // 1.5 s of simulated time without a surface must paint nothing.
    host.run(1500);
    assertEquals(painted, ShadowNatives.framesPainted);

    // a new surface gets a new window and the frames resume
    host.createSurface();
    host.run(100);
    assertEquals(2, ShadowNatives.calls("createWindow").size());
    // The first id in ShadowNatives.windows is no longer the destroyed one.
    assertNotEquals(window, (long) ShadowNatives.windows.get(0));
    assertTrue(ShadowNatives.framesPainted > painted);
  }

  @Test
  public void glSurfaceGetsAWindowIsPaintedEachFrameAndLetsItsResourcesGo()
  {
    host = launchGl();
    View view = host.engineView();
    assertTrue(view instanceof GameSurfaceView);
    int w = view.getWidth(), h = view.getHeight(), dpi = App.getScreenDpi(view);
    MGLSurfaceView.Renderer renderer = renderer(view);
    FrameScheduler scheduler = FrameScheduler.getInstance();

    // onSurfaceCreated makes the window and its GL resources at once; the size follows on
    // onSurfaceChanged.
    renderer.onSurfaceCreated(gl);
    long window = ShadowNatives.windows.get(0);
    assertEquals(list(1, w, h, dpi, 0), args("createWindow"));
    assertEquals(list(window, dpi), args("createResources"));
    assertSame(host.app(), WindowRegistry.getContext(window));
    assertTrue(scheduler.frameSources.contains(view));
    assertFalse(ShadowNatives.background);
    renderer.onSurfaceChanged(gl, w, h);
    assertEquals(list(window, w, h, dpi), args("sizeChanged"));
    host.run(100);
    // After running, the scheduler holds a message of what 4 for this view, which
    // onSurfaceDestroyed must remove.
    assertTrue(scheduler.handler.hasMessages(4, view));
    renderer.drawFrame(gl);
    // One frame reads GL_RENDERER (7937) and clears the colour buffer (16384), then counts one
    // paint for the engine and one for the car link.
    assertEquals(list("glGetString[7937]", "glClear[16384]"), glCalls);
    assertEquals(1, ShadowNatives.framesPainted);
    assertEquals(1, CarLinkManager.getInstance().framesPainted);

    renderer.onSurfaceDestroyed();
    assertEquals(list(window), args("clearResources"));
    assertTrue(scheduler.isIdle());
    assertFalse(scheduler.handler.hasMessages(4, view));
    assertTrue(ShadowNatives.background);
    assertEquals(43, shadowOf(host.service.get()).getLastForegroundNotificationId());
    // Drawing once the surface is gone paints nothing.
    renderer.drawFrame(gl);
    assertEquals(1, ShadowNatives.framesPainted);
    // no window: keys and touches are left alone
    ShadowNatives.calls.clear();
    // Without a window the key's down and up and the touch come back unhandled and no native call
    // is made.
    assertEquals(list(false, false), press(host, key(KeyEvent.KEYCODE_A)));
    assertFalse(view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 2, 0)));
    assertTrue(ShadowNatives.calls.isEmpty());

    // a new surface reuses the window of its car mode; a changed car mode rebuilds for a new one
    renderer.onSurfaceCreated(gl);
    // A second onSurfaceCreated in the same car mode reuses the window: no createWindow since the
    // clear, only new resources for it.
    assertNull(args("createWindow"));
    assertEquals(list(window, dpi), args("createResources"));
    // Changing the car mode before onSurfaceChanged drops the old resources and creates a window
    // whose last argument is the mode, 1, registered so findIdByFlags(1) returns it.
    CarLinkManager.getInstance().carMode = 1;
    renderer.onSurfaceChanged(gl, w, h);
    assertEquals(list(window), args("clearResources"));
    assertEquals(list(1, w, h, dpi, 1), args("createWindow"));
    long carWindow = ShadowNatives.windows.get(1);
    assertEquals(list(carWindow, dpi), args("createResources"));
    assertEquals(carWindow, WindowRegistry.findIdByFlags(1));
    assertTrue(scheduler.frameSources.contains(view));
  }

  @Test
  public void keysOnTheBitmapViewReachTheEngineAsCharactersOrCodes()
  {
    host = AppHost.start();
    long window = ShadowNatives.windows.get(0);
    ShadowNatives.calls.clear();
    List<Boolean> handled = press(host, new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0, KeyEvent.META_SHIFT_ON),
        key(KeyEvent.KEYCODE_DEL), key(KeyEvent.KEYCODE_BACK), key(KeyEvent.KEYCODE_VOLUME_UP));
    // Shift+A reaches the engine as 65 with shift meta, DEL as 8 and BACK as 4; volume up is left
    // to the system, so its down and up return false and send nothing.
    assertEquals(list(true, true, true, true, true, true, false, false), handled);
    assertEquals(list("down:65:" + KeyEvent.META_SHIFT_ON, "up:65:" + KeyEvent.META_SHIFT_ON, "down:8:0", "up:8:0",
        "down:4:0", "up:4:0"), keyCalls(window));
  }

  @Test
  public void keysOnTheGlViewFollowTheCarLinkMapAndLeaveVolumeAndMediaToTheSystem()
  {
    host = launchGl();
    renderer(host.engineView()).onSurfaceCreated(gl);
    long window = ShadowNatives.windows.get(0);
    CarLinkManager link = CarLinkManager.getInstance();
    // The car link map sends F1 as MENU (82), while DPAD_UP mapped to -1 is consumed but never
    // sent.
    link.keyMap.put(KeyEvent.KEYCODE_F1, KeyEvent.KEYCODE_MENU);
    link.keyMap.put(KeyEvent.KEYCODE_DPAD_UP, -1);
    ShadowNatives.calls.clear();
    List<Boolean> handled = press(host, key(KeyEvent.KEYCODE_A), key(KeyEvent.KEYCODE_DEL), key(KeyEvent.KEYCODE_F1),
        key(KeyEvent.KEYCODE_DPAD_UP));
    assertEquals(list(true, true, true, true, true, true, true, true), handled);
    // On the GL view A goes out as 97, with no meta.
    assertEquals(list("down:97:0", "up:97:0", "down:8:0", "up:8:0", "down:82:0", "up:82:0"), keyCalls(window));
    ShadowNatives.calls.clear();
    // Volume and media keys are unhandled and reach the engine not at all.
    for (int code : new int[] { KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE })
      assertFalse(host.app().dispatchKeyEvent(key(code)));
    assertTrue(ShadowNatives.calls("key").isEmpty());
  }

  @Test
  public void touchesReachTheEngineWithPointerIdsCoordinatesAndPhase()
  {
    host = AppHost.start();
    View view = host.engineView();
    long window = ShadowNatives.windows.get(0);
    ShadowNatives.calls.clear();
    int[][] points = { { 10, 20 }, { 30, 40 } };
    int[][] moved = { { 11, 21 }, { 31, 41 } };
    // ACTION_POINTER_DOWN with pointer index 1 in the index bits, 5 | (1 << 8) = 261: the second
    // pointer went down.
    int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new int[][] { points[0] })));
    assertTrue(view.dispatchTouchEvent(touch(pointerDown, points)));
    assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, moved)));
    assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, moved)));
    assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new int[][] { moved[1] }, 1)));
    assertTrue(view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, new int[][] { points[0] })));
    // Each entry is phase, ids, xs, ys, count: down and pointer down give phase 0 for only the
    // changed pointer, move gives 1 for all, pointer up (index 0, no index bits) and the final up
    // give 2, cancel gives 3. The final up is built with first id 1, so its entry shows id 1.
    List<Object> expected = list("0 [0] [10] [20] 1", "0 [1] [30] [40] 1", "1 [0, 1] [11, 31] [21, 41] 2",
        "2 [0] [11] [21] 1", "2 [1] [31] [41] 1", "3 [0] [10] [20] 1");
    List<Object> seen = new ArrayList<>();
    for (ShadowNatives.Call call : ShadowNatives.calls("touchEvent"))
    {
      assertEquals(window, call.args[0]);
      seen.add(call.args[1] + " " + Arrays.toString((long[]) call.args[2]) + " " + Arrays.toString((int[]) call.args[3])
          + " " + Arrays.toString((int[]) call.args[4]) + " " + call.args[5]);
    }
    assertEquals(expected, seen);
  }

  /** A touch with pointers numbered from the given first id, at the given points. */
  private static MotionEvent touch(int action, int[][] points, int... firstId)
  {
    MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
    MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
    for (int i = 0; i < points.length; i++)
    {
      properties[i] = new MotionEvent.PointerProperties();
      // Ids run up from firstId[0] when given, else from 0.
      properties[i].id = i + (firstId.length == 0 ? 0 : firstId[0]);
      coords[i] = new MotionEvent.PointerCoords();
      coords[i].x = points[i][0];
      coords[i].y = points[i][1];
    }
    // The full obtain overload sets ids and coordinates exactly; meta and button state are 0, x
    // and y precision 1, and device, edge flags, source and flags 0.
    return MotionEvent.obtain(0, 0, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
  }
}
