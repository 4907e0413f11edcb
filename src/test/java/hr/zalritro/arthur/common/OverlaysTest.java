/*
 * Drives the overlays the engine asks for through Callback (a text field, a web view, a popup
 * dialog and a video view), each tied to the first window of an app started fresh before every
 * test. Each test creates an overlay on that window id, works it through its public methods, and
 * checks both the Android views it builds and the calls it sends back to ShadowNatives. AppHost
 * supplies the started activity, main looper idling and simulated time, so most checks follow
 * h.idle() or h.run(...) to let posted work and animations finish.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import hr.zalritro.arthur.common.carlink.CarLinkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/** The overlays the engine creates through Callback on a window of the started app. */
@RunWith(RobolectricTestRunner.class)
public class OverlaysTest
{
  AppHost h;
  Callback cb;
  long window;

  @Before
  public void setUp()
  {
    // reset comes before start() so each test begins from a new host, and window is then the first
    // id in ShadowNatives.windows.
    AppHost.reset();
    h = AppHost.start();
    // The engine's callback as captured by ShadowNatives, cast so its create methods can be called
    // directly.
    cb = (Callback) ShadowNatives.callback;
    window = ShadowNatives.windows.get(0);
  }

  ShadowInputMethodManager keyboard()
  {
    // Shadow of the app's input method manager, read to tell whether the soft keyboard is showing.
    return shadowOf((InputMethodManager) h.app().getSystemService(Context.INPUT_METHOD_SERVICE));
  }

  /**
   * Builds a field on the test window with fixed text, hint, colours, size and place; only the
   * return key varies between tests. Idling afterwards lets the posted show, focus and keyboard
   * request run before the caller checks them.
   */
  TextInputCallback textInput(int returnKey)
  {
    TextInputCallback input = (TextInputCallback) cb.createTextInput(window, 1f);
    input.setText("abc");
    input.setPlaceholder("Search");
    // Colours go in as RGBA: 0xFF0000FF becomes the text colour 0xFFFF0000 and 0x00FF00FF the hint
    // colour 0xFF00FF00, as the first test checks.
    input.setStyle(0xFF0000FF, 0x00FF00FF, 20f);
    input.setKeyboardType(1);
    input.setReturnKey(returnKey);
    // show(100, 50, 20, 80) places the editor at left 20, top 50, width 80 (100 - 20) and height
    // 30 (80 - 50).
    input.show(100, 50, 20, 80);
    h.idle();
    return input;
  }

  /**
   * Margins and size are compared as one string so a failure shows the whole rectangle; the cast
   * needs the view to sit in a RelativeLayout.
   */
  static void assertRect(View view, int left, int top, int width, int height)
  {
    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) view.getLayoutParams();
    assertEquals(left + "," + top + " " + width + "x" + height, p.leftMargin + "," + p.topMargin + " " + p.width + "x" + p.height);
  }

  @Test
  public void textInputShowsAtTheRectWithItsTextStyleAndKeyboardThenHides()
  {
    TextInputCallback input = textInput(3);
    InputEditText editor = input.editor();
    assertSame(h.app(), editor.getContext());
    assertTrue(input.isVisible() && editor.hasFocus() && keyboard().isSoftInputVisible());
    assertRect(editor, 20, 50, 80, 30);
    assertEquals("abc", editor.getText().toString());
    assertEquals("Search", editor.getHint().toString());
    assertEquals(20f, editor.getTextSize(), 0f);
    assertEquals(0xFFFF0000, editor.getCurrentTextColor());
    assertEquals(0xFF00FF00, editor.getCurrentHintTextColor());
    // Keyboard type 1 gives a number keyboard and return key 3 the search action, with the
    // full-screen extract editor turned off.
    assertEquals(InputType.TYPE_CLASS_NUMBER, editor.getInputType());
    assertEquals(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH, editor.getImeOptions());

    editor.setText("typed");
    // getText() reflects what was typed into the editor view after show.
    assertEquals("typed", input.getText());
    input.hide();
    assertFalse(input.isVisible() || keyboard().isSoftInputVisible());
  }

  @Test
  public void textInputReloadsOnTheNewHostOfItsWindow()
  {
    TextInputCallback input = textInput(0);
    input.editor().setText("typed");
    // A second activity comes up; registering the same window id with it must move the field onto
    // it, keeping text, focus, visibility and placement.
    App next = Robolectric.buildActivity(App.class).setup().get();
    h.idle();
    WindowRegistry.register(window, next, 31);
    InputEditText editor = input.editor();
    assertSame(next, editor.getContext());
    assertTrue(input.isVisible() && editor.hasFocus());
    assertEquals("typed", editor.getText().toString());
    assertRect(editor, 20, 50, 80, 30);
  }

  @Test
  public void textInputIsDoneByItsReturnKeyOrPlainEnterOnly()
  {
    TextInputCallback input = textInput(3);
    InputEditText editor = input.editor();
    // An action other than the configured return key hides the keyboard but does not finish the
    // input.
    editor.onEditorAction(EditorInfo.IME_ACTION_NEXT);
    assertFalse(input.isDone());
    assertFalse(keyboard().isSoftInputVisible());
    editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    assertTrue(input.isDone());
    // Once done, further actions, IME_NULL included, leave it done.
    editor.onEditorAction(EditorInfo.IME_ACTION_NEXT);
    editor.onEditorAction(EditorInfo.IME_NULL);
    assertTrue(input.isDone());
  }

  @Test
  public void textInputBackKeyGoesToTheEngineUnlessTheCarLinkTakesIt()
  {
    InputEditText editor = textInput(0).editor();
    // Both halves of the back key are consumed and sent to the engine as key(window, 4, meta 0,
    // down), 4 being KEYCODE_BACK.
    assertTrue(editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertTrue(editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
    assertEquals("[key[" + window + ", 4, 0, true], key[" + window + ", 4, 0, false]]", ShadowNatives.calls("key").toString());

    // With the car link intercepting back, the key is still consumed, but the count of key calls
    // stays at 2.
    CarLinkManager.setBackKeyIntercepted(true);
    assertTrue(editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    assertEquals(2, ShadowNatives.calls("key").size());
  }

  @Test
  public void webViewLoadsShowsWithFadesAndHidesAfterTheFade()
  {
    ArthurWebView web = (ArthurWebView) cb.createWebView(window);
    ShadowWebView shadow = shadowOf(web.mWebView);
    assertSame(h.app(), web.mWebView.getContext());
    // Each load gives the page and a number; the number of the latest load, 8, is what later URL
    // checks carry.
    web.load("http://127.0.0.1/page", 7);
    assertEquals("http://127.0.0.1/page", shadow.getLastLoadedUrl());
    web.loadHtml("<p>hi</p>", "http://127.0.0.1/base", 8);
    assertEquals("<p>hi</p>", shadow.getLastLoadDataWithBaseURL().data);
    assertEquals("http://127.0.0.1/base", shadow.getLastLoadDataWithBaseURL().baseUrl);
    web.setCookie("http://127.0.0.1/", "k=v");
    assertEquals("k=v", CookieManager.getInstance().getCookie("http://127.0.0.1/"));

    // show(110, 200, 10, 100) gives left 10, top 100, width 100 (110 - 10) and height 100 (200 -
    // 100), and starts the fade-in animation.
    web.show(110, 200, 10, 100);
    assertEquals(View.VISIBLE, web.mWebView.getVisibility());
    assertSame(web.mFadeIn, web.mWebView.getAnimation());
    assertRect(web.mWebView, 10, 100, 100, 100);
    h.run(1000);
    web.hide();
    assertSame(web.mFadeOut, web.mWebView.getAnimation());
    // Visibility is checked for GONE only after a second of simulated time, once the fade-out has
    // had time to run.
    h.run(1000);
    assertEquals(View.GONE, web.mWebView.getVisibility());
  }

  @Test
  public void webViewChecksOtherUrlsWithTheEngineAndReportsItsStatus()
  {
    ArthurWebView web = (ArthurWebView) cb.createWebView(window);
    web.loadHtml("<p>hi</p>", "http://127.0.0.1/base", 8);
    WebViewClient client = shadowOf(web.mWebView).getWebViewClient();
    // The page's own base URL loads without asking the engine; any other URL goes through
    // webViewCheckUrl with the latest load number, and when the engine answers false the client
    // overrides, so the WebView does not load it.
    assertFalse(client.shouldOverrideUrlLoading(web.mWebView, "http://127.0.0.1/base"));
    assertFalse(client.shouldOverrideUrlLoading(web.mWebView, "http://127.0.0.1/next"));
    ShadowNatives.checkUrlResult = false;
    assertTrue(client.shouldOverrideUrlLoading(web.mWebView, "http://127.0.0.1/next"));
    assertEquals("[webViewCheckUrl[http://127.0.0.1/next, 8], webViewCheckUrl[http://127.0.0.1/next, 8]]",
        ShadowNatives.calls("webViewCheckUrl").toString());

    // Status goes NONE, then LOADING on page start and LOADED on finish; an error between start
    // and finish leaves ERROR after the finish.
    assertEquals(DisplayWebView.STATUS_NONE, web.status());
    client.onPageStarted(web.mWebView, "http://127.0.0.1/base", null);
    assertEquals(DisplayWebView.STATUS_LOADING, web.status());
    client.onPageFinished(web.mWebView, "http://127.0.0.1/base");
    assertEquals(DisplayWebView.STATUS_LOADED, web.status());
    client.onPageStarted(web.mWebView, "http://127.0.0.1/x", null);
    client.onReceivedError(web.mWebView, -2, "no host", "http://127.0.0.1/x");
    client.onPageFinished(web.mWebView, "http://127.0.0.1/x");
    assertEquals(DisplayWebView.STATUS_ERROR, web.status());
  }

  ViewGroup popupContent()
  {
    // Idles so the posted dialog shows, then returns the first child of its content frame, the
    // layout holding the message and buttons.
    h.idle();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
  }

  @Test
  public void popupShowsThreeButtonsAndDoneReadsTheChoice()
  {
    NativePopup popup = (NativePopup) cb.createNativePopup(window);
    popup.show("Title", "Text", "One", "Two", "Three");
    ViewGroup content = popupContent();
    assertEquals("Title", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
    // Four children: one ahead of the buttons, then buttons one to three at indexes 1 to 3, so a
    // clicked child's index is what done() returns.
    assertEquals(4, content.getChildCount());
    assertEquals(0, popup.done());
    assertEquals("Two", ((Button) content.getChildAt(2)).getText().toString());
    content.getChildAt(2).performClick();
    assertFalse(ShadowDialog.getLatestDialog().isShowing());
    assertEquals(2, popup.done());
    // hide() resets the choice, so done() reads 0 again until the next click.
    popup.hide();
    assertEquals(0, popup.done());

    popup.show("Title", "Text", "One", "Two", "Three");
    popupContent().getChildAt(3).performClick();
    assertEquals(3, popup.done());
  }

  @Test
  public void popupButtonsStopAtTheFirstEmptyLabel()
  {
    NativePopup popup = (NativePopup) cb.createNativePopup(window);
    popup.show("Title", "Text", "One", "", "Three");
    ViewGroup content = popupContent();
    // An empty second label leaves only the first button; a null first label leaves no button,
    // only the leading child.
    assertEquals(2, content.getChildCount());
    content.getChildAt(1).performClick();
    assertEquals(1, popup.done());
    popup.show("Title", "Text", null, "Two", "Three");
    assertEquals(1, popupContent().getChildCount());
  }

  /**
   * Fakes the end of preparation by reading the VideoView's private prepared listener and calling
   * it with a null player, so the view counts as prepared without real playback.
   */
  ArthurMediaView preparedMedia()
  {
    ArthurMediaView media = (ArthurMediaView) cb.createMediaView(window);
    media.load("http://127.0.0.1/clip.mp4");
    VideoView video = (VideoView) media.mFrame.getChildAt(0);
    ((MediaPlayer.OnPreparedListener) ReflectionHelpers.getField(video, "mOnPreparedListener")).onPrepared(null);
    return media;
  }

  /** The user leaves the app; start() comes back. */
  void stop()
  {
    // Pause then stop, the order the platform uses when the user leaves.
    h.activity.pause().stop();
  }

  void start()
  {
    // Restart then resume brings the activity back; idling runs what its lifecycle posted.
    h.activity.restart().resume();
    h.idle();
  }

  /** Made on the running app: keys stay with the engine, play while preparing stays 3, and it plays again after a stop. */
  @Test
  public void mediaViewLeavesKeysToTheEnginePlaysAndResumesAfterTheUserReturns()
  {
    String url = "http://127.0.0.1/clip.mp4";
    // Registers the clip with Robolectric's media player shadow, 60000 ms long and prepared 10 ms
    // after it starts, so the 50 ms runs below carry it past preparation.
    ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 10));
    ArthurMediaView media = (ArthurMediaView) cb.createMediaView(window);
    VideoView video = (VideoView) media.mFrame.getChildAt(0);
    h.idle();
    // Calls are cleared after the view is made so the count shows the A key still reaches the
    // engine, once, with the media view present.
    ShadowNatives.calls.clear();
    h.app().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
    assertEquals(1, ShadowNatives.calls("key").size());

    media.load(url);
    // The VideoView needs a surface before it plays; the host's holder supplies one at 320x240.
    h.holder(video).create(320, 240);
    media.play();
    h.run(50);
    assertTrue(video.isPlaying());
    assertEquals(ArthurMediaView.STATUS_PLAYING, media.status());

    // Leaving the app and losing the surface stop playback; returning with a new surface must
    // start it again without another play().
    stop();
    h.holder(video).destroy();
    assertFalse(video.isPlaying());
    start();
    h.holder(video).create(320, 240);
    h.run(50);
    assertTrue(video.isPlaying());
  }

  @Test
  public void mediaViewHiddenOrNotPreparedIsNotResumed()
  {
    // Both views are made while the app is stopped, one prepared then hidden and one still
    // preparing; coming back must resume neither, so one stays PAUSED and the other PREPARING.
    stop();
    ArthurMediaView hidden = preparedMedia();
    hidden.mFrame.setVisibility(View.GONE);
    ArthurMediaView preparing = (ArthurMediaView) cb.createMediaView(window);
    preparing.load("http://127.0.0.1/clip.mp4");
    start();
    assertEquals(ArthurMediaView.STATUS_PAUSED, hidden.status());
    assertEquals(ArthurMediaView.STATUS_PREPARING, preparing.status());
  }
}
