/*
 * Robolectric tests of the Callback that the engine calls into. setUp clears static state, starts
 * the app through AppHost and takes the Callback that ShadowNatives captured. Each test then sets
 * shadow state, such as settings, telephony, audio and resolvable intents, and checks the
 * activities started, the values returned or the calls logged. An audio listener collects every
 * buffer written to any AudioTrack, and tearDown removes it and destroys the activity. recreate
 * swaps in a new Callback, so cached choices such as the device id or the SMS variant are worked
 * out again.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.WindowManager;

import hr.zalritro.arthur.analytics.LoggedAnalytics;
import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.carlink.CarLinkManager;
import hr.zalritro.arthur.common.permission.PermissionHelper;

import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** The services the engine calls on the started app's Callback. */
@RunWith(RobolectricTestRunner.class)
public class CallbackServicesTest
{
  private AppHost h;
  private Callback cb;
  /**
   * The list is copy-on-write because tones are written from the tone thread while the test thread
   * polls it.
   */
  private final List<byte[]> written = new CopyOnWriteArrayList<>();
  /**
   * ShadowAudioTrack keeps its listeners statically, so this one is added in setUp and must be
   * removed in tearDown.
   */
  private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (t, b, f) -> written.add(b);

  @Before
  public void setUp()
  {
    AppHost.reset();
    h = AppHost.start();
    cb = (Callback) ShadowNatives.callback;
    ShadowAudioTrack.addAudioDataListener(listener);
  }

  @After
  public void tearDown()
  {
    ShadowAudioTrack.removeAudioDataListener(listener);
    // the activity's receiver stays in the process-wide LocalBroadcastManager until it is destroyed
    h.activity.pause().stop().destroy();
  }

  private ContentResolver resolver()
  {
    return h.application.getContentResolver();
  }

  /**
   * Takes the next started activity intent, or null when there is none, so each check uses up one
   * launch.
   */
  private Intent started()
  {
    return shadowOf(h.application).getNextStartedActivity();
  }

  /**
   * Makes the package manager resolve the intent to an exported activity of another package, so
   * canOpenUrl, the features and the SMS variants see a handler.
   */
  private void resolves(Intent intent)
  {
    ResolveInfo info = new ResolveInfo();
    info.activityInfo = new ActivityInfo();
    info.activityInfo.packageName = "other.app";
    info.activityInfo.name = "other.app.Handler";
    info.activityInfo.exported = true;
    shadowOf(h.application.getPackageManager()).addResolveInfoForIntent(intent, info);
  }

  /** A fresh Callback on the given context, as the service creates it. */
  private Callback recreate(Context context)
  {
    // destroy comes first so that create builds a new instance with nothing cached; the engine
    // stub then holds that new instance.
    Callback.destroy();
    Callback.create(context);
    return (Callback) ShadowNatives.callback;
  }

  private static String hash(String account) throws Exception
  {
    // The expected account hash is the first 10 characters of the unwrapped Base64 of the account
    // name's SHA-1.
    byte[] digest = MessageDigest.getInstance("SHA1").digest(account.getBytes());
    return Base64.encodeToString(digest, Base64.NO_WRAP).substring(0, 10);
  }

  @Test
  public void platformUrlsCheckAskAndOpenSettings()
  {
    // Check is true only when every listed permission is granted, and CAMERA is not among
    // AppHost's grants.
    assertTrue(cb.openUrl("platform-check://" + Manifest.permission.ACCESS_FINE_LOCATION + "," + Manifest.permission.RECORD_AUDIO, null));
    assertFalse(cb.openUrl("platform-check://" + Manifest.permission.ACCESS_FINE_LOCATION + "," + Manifest.permission.CAMERA, null));
    // canOpenUrl accepts the platform-check scheme but rejects an empty string.
    assertTrue(cb.canOpenUrl("platform-check://check.loc_services"));
    assertFalse(cb.canOpenUrl(""));

    // location: the car link's or high-accuracy mode only
    assertFalse(cb.openUrl("platform-check://check.loc_services", null));
    // A ready car link counts as location being on, whatever the settings say.
    CarLinkManager.getInstance().ready = true;
    assertTrue(cb.openUrl("platform-check://check.loc_services", null));
    CarLinkManager.getInstance().ready = false;
    // Battery-saving mode is refused, while high accuracy, set next, passes.
    Settings.Secure.putInt(resolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_BATTERY_SAVING);
    assertFalse(cb.openUrl("platform-check://check.loc_services", null));
    Settings.Secure.putInt(resolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
    assertTrue(cb.openUrl("platform-check://check.loc_services", null));

    // The settings URLs open the location settings or this package's details page.
    assertTrue(cb.openUrl("platform-check://open.loc_settings", null));
    assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started().getAction());
    assertTrue(cb.openUrl("platform-check://open.app_settings", null));
    Intent settings = started();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:" + h.application.getPackageName(), settings.getDataString());

    // asking: the activity asks the user, and the answer reaches the default permission callback
    assertFalse(cb.openUrl("platform-ask://", null));
    // The named permission is requested by the activity once the looper runs.
    assertTrue(cb.openUrl("platform-ask://" + Manifest.permission.CAMERA, null));
    h.idle();
    ShadowActivity.PermissionsRequest ask = shadowOf(h.app()).getLastRequestedPermission();
    assertArrayEquals(new String[] { Manifest.permission.CAMERA }, ask.requestedPermissions);
    h.app().onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
    // The default callback logs each permission as granted or denied, and then its pending entry
    // is gone.
    assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.endsWith(Manifest.permission.CAMERA + " granted")));
    java.util.Map<?, ?> pending = ReflectionHelpers.getStaticField(PermissionHelper.class, "pendingCallbacks");
    assertTrue(pending.isEmpty());
  }

  @Test
  public void urlsLaunchIntentsMailAndViews()
  {
    // Extras are typed by prefix: AS is a string array list, Ai an integer array list and S a
    // string; of the given launchFlags, only FLAG_ACTIVITY_NEW_TASK survives.
    String url = "intent://x#Intent;scheme=geo;launchFlags=0x10000003;AS.names=%5B%22a%22%2C%22b%22%5D;Ai.nums=%5B1%2C2%5D;S.s=v;end";
    // No activity resolves the geo intent, so canOpenUrl is false, yet openUrl still starts it.
    assertFalse(cb.canOpenUrl(url));
    assertTrue(cb.openUrl(url, null));
    Intent intent = started();
    assertEquals(Arrays.asList("a", "b"), intent.getStringArrayListExtra("names"));
    assertEquals(Arrays.asList(1, 2), intent.getIntegerArrayListExtra("nums"));
    assertEquals("v", intent.getStringExtra("s"));
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());

    // a private activity of this app is refused, the exported launcher is not
    String own = "intent:#Intent;component=" + h.application.getPackageName() + "/";
    // A non-exported activity of this package is refused and nothing is started.
    assertFalse(cb.openUrl(own + "com.google.android.gms.common.api.GoogleApiActivity;end", null));
    assertNull(started());
    assertTrue(cb.openUrl(own + App.class.getName() + ";end", null));
    assertEquals(App.class.getName(), started().getComponent().getClassName());

    // A literal backslash-n in the mail body becomes a newline, %0A.
    assertTrue(cb.openUrl("mailto:a@example.com?body=one%5Cntwo", null));
    assertEquals("mailto:a@example.com?body=one%0Atwo", started().getDataString());

    // Once a handler is registered for example.com, only that URL resolves.
    resolves(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com")));
    assertTrue(cb.canOpenUrl("http://example.com"));
    assertFalse(cb.canOpenUrl("http://example.org"));
    assertTrue(cb.openUrl("http://example.com", null));
    assertEquals("http://example.com", started().getDataString());

    // with a callback: goto_url, a launch for a result, the result back to the engine
    assertTrue(cb.openUrl("http://example.com", "onBrowsed"));
    h.idle();
    ShadowActivity.IntentForResult launch = shadowOf(h.app()).getNextStartedActivityForResult();
    assertEquals("http://example.com", launch.intent.getDataString());
    // RESULT_OK is -1, which is the value that appears in the JSON the engine receives.
    shadowOf(h.app()).receiveResult(launch.intent, Activity.RESULT_OK, null);
    // 200 ms lets the queued response be processed before the engine call is read.
    h.run(200);
    ShadowNatives.Call request = ShadowNatives.last("processRequest");
    assertEquals("onBrowsed", request.args[0]);
    assertTrue(((String) request.args[1]).contains("\"result\":-1"));
  }

  @Test
  public void deviceIdFollowsTheConfiguredOrder() throws Exception
  {
    // buzz:imei:sno2:-guid, the IMEI is invalid: the serial with the account hash
    shadowOf(AccountManager.get(h.application)).addAccount(new Account(" me@example.com ", "com.google"));
    TelephonyManager phone = (TelephonyManager) h.application.getSystemService(Context.TELEPHONY_SERVICE);
    shadowOf(phone).setDeviceId("0000000012345");
    shadowOf(phone).setNetworkOperator("21901");
    ShadowSystemProperties.override("ro.serialno", "SN42");
    Settings.Secure.putString(resolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
    // The serial comes from ro.serialno, with the hash of the trimmed account name appended.
    assertEquals("SN42-" + hash("me@example.com"), cb.getDeviceID());
    assertEquals("21901", cb.getNetworkOperator());
    // The build.serial entry is stripped so that only the ro.serialno part of the ALL listing is
    // compared.
    assertEquals("ro.serialno=SN42", cb.getSpecificID("ALL").replaceAll("build.serial=[^;]*;", ""));
    assertEquals("a1b2c3d4", cb.getSpecificID("android.provider.Settings.Secure.ANDROID_ID"));
    // An unknown source name gives an empty string.
    assertEquals("", cb.getSpecificID("unknown"));
    org.json.JSONObject info = new org.json.JSONObject(cb.getSupportInfo());
    // Support info reports the chosen serial under IMEI and the trimmed account under Mail.
    assertEquals("SN42", info.get("IMEI"));
    assertEquals("me@example.com", info.get("Mail"));

    // '-guid': no hash
    ShadowSystemProperties.override("ro.serialno", "");
    // With the serial empty, the next source, the Android ID, is used.
    cb = recreate(h.service.get());
    assertEquals("a1b2c3d4", cb.getDeviceID());

    // a buzz id stands alone
    Settings.System.putString(resolver(), "read_uuid", "BUZZ-1");
    // The Callback is recreated so the cached id is worked out again from the new setting.
    cb = recreate(h.service.get());
    assertEquals("BUZZ-1", cb.getDeviceID());
    assertEquals("BUZZ-1", cb.getSpecificID("BUZZ_UUID"));

    // '+guid' appends the hash; an unknown source is skipped
    cb = recreate(withOrder(h.service.get(), "serial:+guid"));
    // With the order serial:+guid, the result is the Android ID followed by the account hash.
    assertEquals("a1b2c3d4-" + hash("me@example.com"), cb.getDeviceID());
  }

  /** The context with another device_id_order. */
  private static Context withOrder(Context base, String order)
  {
    Resources real = base.getResources();
    // Only getString of device_id_order is overridden; every other resource read goes to the real
    // Resources.
    @SuppressWarnings("deprecation")
    Resources resources = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration())
    {
      @Override
      public String getString(int id)
      {
        return id == ResourceIds.device_id_order ? order : super.getString(id);
      }
    };
    // The wrapper hands these Resources to Callback.create in place of the real ones.
    return new ContextWrapper(base)
    {
      @Override
      public Resources getResources()
      {
        return resources;
      }
    };
  }

  @Test
  public void volumeAndAudioRoute()
  {
    // Setting 50 reads back as 46, so the level is not stored exactly as given.
    cb.setVolume(50);
    assertEquals(46, cb.getVolume());
    assertFalse(cb.isOnBluetooth());
    ((AudioManager) h.application.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
    // Turning A2DP on counts as a Bluetooth route.
    assertTrue(cb.isOnBluetooth());
  }

  @Test
  public void tonesPlayOnTheToneThreadAndStreamsPlay() throws Exception
  {
    // tonePlay hands the bytes to the tone thread, and the loop polls for up to 2 s until the
    // write shows.
    cb.tonePlay(new byte[] { 1, 2, 3, 4 });
    for (int i = 0; i < 200 && written.isEmpty(); i++)
      Thread.sleep(10);
    assertEquals(1, written.size());
    assertArrayEquals(new byte[] { 1, 2, 3, 4 }, written.get(0));
    AudioManager audio = (AudioManager) h.application.getSystemService(Context.AUDIO_SERVICE);
    // A tone asks for transient audio focus that lets other audio duck.
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, shadowOf(audio).getLastAudioFocusRequest().durationHint);
    // While the car link is muted, no tone is written.
    CarLinkManager.getInstance().muted = true;
    cb.tonePlay(new byte[] { 5 });
    Thread.sleep(200);
    assertEquals(1, written.size());

    // The buffer size is the larger of the requested size and the track's minimum: 1024 at first,
    // then 4096 once the minimum is raised.
    assertEquals(1024, cb.audioGetBufferSize(22050, 2, 1024));
    ShadowAudioTrack.setMinBufferSize(4096);
    assertEquals(4096, cb.audioGetBufferSize(22050, 2, 1024));
    // audioCreate returns a stream object that holds the AudioTrack in its track field.
    Object stream = cb.audioCreate(22050, 2, 1024);
    AudioTrack track = ReflectionHelpers.getField(stream, "track");
    assertEquals(2, track.getChannelCount());
    assertEquals(22050, track.getSampleRate());
    cb.audioPlay(stream);
    assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
    cb.audioWrite(stream, new byte[8]);
    assertEquals(8, written.get(1).length);
    cb.audioStop(stream);
    assertEquals(AudioTrack.PLAYSTATE_STOPPED, track.getPlayState());
    cb.audioRelease(stream);
    assertEquals(AudioTrack.STATE_UNINITIALIZED, track.getState());
    // Writing to a released stream and playing a null one write nothing and throw nothing, so
    // written stays at two buffers.
    cb.audioWrite(stream, new byte[8]);
    cb.audioPlay(null);
    assertEquals(2, written.size());
  }

  @Test
  public void phoneActions()
  {
    // Outside the car link a call opens the dialer with a tel: URI.
    cb.call("123");
    Intent dial = started();
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:123", dial.getDataString());
    // While the car link is active, the call starts nothing.
    CarLinkManager.getInstance().active = true;
    cb.call("123");
    assertNull(started());

    // An update starts a view of the file under the APK mime type.
    cb.updateApplication("/sdcard/update.apk");
    assertEquals("application/vnd.android.package-archive", started().getType());

    // wakeUp sets FLAG_KEEP_SCREEN_ON on the activity's window and gotoSleep clears it, each
    // taking effect once the looper runs.
    cb.wakeUp();
    h.idle();
    assertNotEquals(0, h.app().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    cb.gotoSleep();
    h.idle();
    assertEquals(0, h.app().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    // The voice command delay is VOICE_CMD_DELAY_MS while audio focus is requested and 0 once it
    // is abandoned.
    AppLifecycle.audioFocusRequested();
    assertEquals(AppLifecycle.VOICE_CMD_DELAY_MS, cb.voiceCmdDelay());
    AppLifecycle.audioFocusAbandoned();
    assertEquals(0, cb.voiceCmdDelay());

    // Reporting a crash stops the service.
    cb.crashed();
    assertTrue(shadowOf(h.service.get()).isStoppedBySelf());
  }

  @Test
  public void smsVariantIsCached()
  {
    // KitKat first: it works and stays the one tried
    cb.sms("hi", "123");
    // The KitKat variant puts the number in an smsto: URI and the text in sms_body.
    Intent kitkat = started();
    assertEquals("smsto:123", kitkat.getDataString());
    assertEquals("hi", kitkat.getStringExtra("sms_body"));
    // With activity checks on and only the legacy smsto: intent resolvable, the cached KitKat
    // variant is still the one tried, and no launch is recorded.
    shadowOf(h.application).checkActivities(true);
    resolves(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:")));
    cb.sms("hi", "");
    assertNull(started());

    // KitKat fails: the legacy smsto: works and stays the one tried
    cb = recreate(h.service.get());
    // On a new Callback, KitKat fails under the checks, so the legacy intent is sent with an empty
    // smsto: URI.
    cb.sms("hi", "");
    assertEquals("smsto:", started().getDataString());
    // The legacy variant is now cached; it keeps the URI empty and carries the number in the
    // address extra.
    cb.sms("hi", "123");
    Intent legacy = started();
    assertEquals("smsto:", legacy.getDataString());
    assertEquals("123", legacy.getStringExtra("address"));
  }

  @Test
  public void analyticsReachTheLoadedImplementations()
  {
    // Clearing the cached creator makes the analytics implementations load fresh, and
    // LoggedAnalytics records every call.
    ReflectionHelpers.setStaticField(AppAnalyticsCreator.class, "instance", null);
    LoggedAnalytics.calls.clear();
    assertTrue(cb.featureAvailable("google_analytics"));
    assertTrue(cb.featureAvailable("facebook_analytics"));
    cb.analyticsInit("google", "UA-1", true);
    cb.analyticsInit("facebook", "fb-1", false);
    // An unknown provider creates nothing and receives no events.
    cb.analyticsInit("other", "x", false);
    cb.analyticsEvent("c", "a", "l");
    cb.analyticsScreen("map");
    cb.analyticsDimension(3, "v");
    cb.analyticsItemEvent("c", "a", "l", "item", 2.5, "EUR");
    cb.analyticsCampaign("utm_source=x");
    // Each event reaches both created providers, in the order they were created.
    List<String> expected = new java.util.ArrayList<>(Arrays.asList("google.create[UA-1, true]", "facebook.create[fb-1, false]"));
    for (String call : new String[] { "trackEvent[c, a, l]", "trackScreen[map]", "trackCodedEvent[3, v]",
        "trackEventWithValue[c, a, l, item, 2.5, EUR]", "trackCampaign[utm_source=x]" })
      expected.addAll(Arrays.asList("google." + call, "facebook." + call));
    assertEquals(expected, LoggedAnalytics.calls);
  }

  @Test
  public void featuresFromCarLinkAndSpeech()
  {
    String[] car = { "bosch", "harman", "weblink", "mirrorlink", "pioneer" };
    // Feature code 2 in the car link's set makes only the third name in the array available.
    CarLinkManager.getInstance().features.add(2);
    for (int i = 0; i < car.length; i++)
      assertEquals(car[i], i == 2, cb.featureAvailable(car[i]));
    // Speech recognition is available only once an activity resolves the recognise intent, and
    // unknown names give false.
    assertFalse(cb.featureAvailable("speech_recognition"));
    resolves(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH));
    assertTrue(cb.featureAvailable("speech_recognition"));
    assertFalse(cb.featureAvailable("unknown"));
  }
}
