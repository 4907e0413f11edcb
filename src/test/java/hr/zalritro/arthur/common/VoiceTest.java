/*
 * Covers the speech objects the engine makes through Callback: text-to-speech over Robolectric's
 * TextToSpeech shadow, and speech recognition over its SpeechRecognizer shadow with a voice search
 * app faked in the package manager. Each test starts a fresh app, sets up voices, resolvers or
 * permissions, creates the object through the callback and drives it by firing the shadows'
 * callbacks by hand, idling where replies are posted.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.*;
import android.content.pm.*;
import android.os.Bundle;
import android.speech.*;
import android.speech.tts.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
  AppHost h;
  Callback cb;

  @Before public void setUp() {
    AppHost.reset();
    h = AppHost.start();
    cb = (Callback) ShadowNatives.callback;
  }

  static void voice(String name, Locale l, int quality, boolean network) {
    ShadowTextToSpeech.addVoice(new Voice(name, l, quality, Voice.LATENCY_NORMAL, network, null));
  }

  @Test public void textToSpeech() {
    // Two en-US voices (normal local, very high network), one en-GB high local and one de-DE;
    // asking for "en" picks en-gb-x-male, and listVoices("en") leaves the network voice out and
    // joins names with ';'.
    voice("en-us-x-female", Locale.US, Voice.QUALITY_NORMAL, false);
    voice("en-us-x-net", Locale.US, Voice.QUALITY_VERY_HIGH, true);
    voice("en-gb-x-male", Locale.UK, Voice.QUALITY_HIGH, false);
    voice("de-de-x-male", Locale.GERMANY, Voice.QUALITY_VERY_HIGH, false);
    ArthurTTS tts = (ArthurTTS) cb.createTTSPlayer();
    tts.initialize();
    ShadowTextToSpeech s = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // Initialisation ends only when the shadow's listener is fired with SUCCESS; status() then
    // reads 1.
    s.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(1, tts.status());
    assertTrue(tts.initializeVoice("en", 0));
    assertEquals("en-gb-x-male", s.getCurrentVoice().getName());
    assertTrue(tts.initializeVoiceByName("en-US", "en-us-x-female"));
    assertEquals("en-us-x-female", s.getCurrentVoice().getName());
    // A voice name given with a locale it does not belong to is refused.
    assertFalse(tts.initializeVoiceByName("en-US", "en-gb-x-male"));
    assertEquals("en-us-x-female;en-gb-x-male", tts.listVoices("en"));
    assertFalse(tts.isVoiceSupported("fr", 0));

    // Volume 50 reaches the engine as the 0.5 volume parameter.
    tts.setVolume(50);
    tts.play("Turn left");
    assertEquals("Turn left", s.getLastSpokenText());
    assertEquals(0.5f, ShadowTextToSpeech.getLastParams().getFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME), 0);
    // While the utterance runs voiceCmdDelay() gives VOICE_CMD_DELAY_MS; idling completes it and
    // the delay drops to 0.
    assertEquals(AppLifecycle.VOICE_CMD_DELAY_MS, cb.voiceCmdDelay());
    h.idle(); // utterance done: focus given back
    assertEquals(0, cb.voiceCmdDelay());
    tts.stop();
    assertTrue(s.isStopped());

    ArthurTTS failed = (ArthurTTS) cb.createTTSPlayer();
    failed.initialize();
    // A failed init leaves status ERROR, the static isInitialized() false, no voices and no
    // playback, and stop() still returns without error.
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.ERROR);
    assertEquals(TextToSpeech.ERROR, failed.status());
    assertFalse(ArthurTTS.isInitialized());
    assertEquals("", failed.listVoices("en"));
    assertFalse(failed.isPlaying());
    failed.stop();
  }

  /** A recogniser, and a voice search app that answers the language query with these languages. */
  private void installRecognizer(String... languages) {
    ShadowPackageManager pm = shadowOf(h.application.getPackageManager());
    // Resolving RECOGNIZE_SPEECH shows a recogniser exists; the web search activity's
    // DETAILS_META_DATA names the receiver that is asked for languages.
    pm.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), info("Recognize"));
    ResolveInfo search = info("Search");
    search.activityInfo.metaData = new Bundle();
    search.activityInfo.metaData.putString(RecognizerIntent.DETAILS_META_DATA, "org.example.voice.Details");
    pm.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_WEB_SEARCH), search);
    // Answers the ACTION_GET_LANGUAGE_DETAILS broadcast by putting the given languages in the
    // result extras.
    h.application.registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context c, Intent i) {
        Bundle b = new Bundle();
        b.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(Arrays.asList(languages)));
        setResultExtras(b);
      }
    }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
  }

  private static ResolveInfo info(String name) {
    ResolveInfo ri = new ResolveInfo();
    ri.activityInfo = new ActivityInfo();
    ri.activityInfo.packageName = "org.example.voice";
    ri.activityInfo.name = "org.example.voice." + name;
    return ri;
  }

  private static String startIn(ArthurSpeechRecognition rec, ShadowSpeechRecognizer sr, String language) {
    rec.start(language);
    // Returns the language the last recogniser intent asked for.
    return sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE);
  }

  @Test public void speechRecognition() {
    // With no resolvable recogniser the callback returns null.
    assertNull(cb.createSpeechRecognition());
    installRecognizer("en-GB", "en-US", "de-DE");
    ArthurSpeechRecognition rec = (ArthurSpeechRecognition) cb.createSpeechRecognition();
    rec.initialize();
    h.idle();
    assertEquals(PermissionStatus.GRANTED.code, rec.initStatus());
    assertEquals("en-GB;en-US;de-DE", rec.locales());

    ShadowSpeechRecognizer sr = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    // de_DE matches de-DE; a bare "en" and the unsupported "fr-FR" both end at en-US.
    assertEquals("de-DE", startIn(rec, sr, "de_DE"));
    assertEquals("en-US", startIn(rec, sr, "en"));
    assertEquals("en-US", startIn(rec, sr, "fr-FR"));
    sr.triggerOnReadyForSpeech(new Bundle());
    sr.triggerOnEndOfSpeech();
    assertEquals(SpeechStatus.PROCESSING.code, rec.status());
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("to home", "go home", "no home")));
    // Confidences 0.2, 0.9 and 0.9 give "go home", the first of the two highest.
    results.putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, new float[] { 0.2f, 0.9f, 0.9f });
    sr.triggerOnResults(results);
    assertEquals(SpeechStatus.DONE.code, rec.status());
    assertEquals("go home", rec.result());
    // An error after results is dropped and DONE stays, while one inside a new session sets ERROR.
    sr.triggerOnError(SpeechRecognizer.ERROR_CLIENT); // after the session: dropped
    assertEquals(SpeechStatus.DONE.code, rec.status());

    rec.start("en-GB");
    sr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    assertEquals(SpeechStatus.ERROR.code, rec.status());
  }

  @Test public void recordAudioDenied() {
    installRecognizer("en-US");
    shadowOf(h.application).denyPermissions(Manifest.permission.RECORD_AUDIO);
    ArthurSpeechRecognition rec = (ArthurSpeechRecognition) cb.createSpeechRecognition();
    rec.initialize();
    h.idle();
    // With RECORD_AUDIO denied, initialize asks for it; while the request is open the status is
    // UNDETERMINED and locales() is empty.
    assertEquals(PermissionStatus.UNDETERMINED.code, rec.initStatus());
    assertEquals("", rec.locales()); // no language reply while the dialog is up
    ShadowActivity.PermissionsRequest asked = shadowOf(h.app()).getLastRequestedPermission();
    assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO }, asked.requestedPermissions);
    // Passing the denial to the activity turns the status to DENIED.
    h.app().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
        new int[] { PackageManager.PERMISSION_DENIED });
    assertEquals(PermissionStatus.DENIED.code, rec.initStatus());
  }
}
