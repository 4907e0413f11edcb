/*
 * Serves as the single bridge through which native code calls into Android: analytics, audio,
 * tones, URLs, SMS, dialing, volume, device identity and the creation of view and speech helper
 * objects. create() must run first; it builds the one instance, resolves a device ID from an
 * ordered list of sources, starts a background tone thread and hands the instance to the native
 * wrapper, while destroy() undoes this in reverse. Device identity state (mCachedZeroID,
 * mActiveId, mGoogleIDHash, mDeviceID) is filled lazily and reused, so later calls build on what
 * earlier ones cached. URL handling runs through openUrl and canOpenUrl, which either answer
 * permission and location queries or turn the URL into an Intent that is started directly or
 * broadcast with a callback key stored in response_map.
 */
package hr.zalritro.arthur.common;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.location.LocationManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.provider.Telephony;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.Pair;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.SparseArray;

import hr.zalritro.arthur.common.analytics.AppAnalyticsCreator;
import hr.zalritro.arthur.common.carlink.CarLinkManager;
import hr.zalritro.arthur.common.permission.Base64Encoder;
import hr.zalritro.arthur.common.permission.PermissionCallback;
import hr.zalritro.arthur.common.permission.PermissionHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class which provides simple callbacks from native to managed code
 */
public class Callback {
    /**
     * The "what" code of messages posted to mToneHandler; tonePlay posts it with the PCM bytes as
     * the message object.
     */
    private final static int PLAY_TONE_MSG = 1;
    /**
     * Dedicated player for tones, built in initTone on the music stream and released in clear().
     */
    AudioTrackPlayer mToneData = null;
    private Handler mToneHandler = null;
    private Looper mToneLooper = null;
    private String mDeviceID = "";
    /**
     * The raw ID from the first source in the configured order that yielded a valid value; it is
     * reported as "IMEI" in getSupportInfo even when it came from another source.
     */
    private String mCachedZeroID = "";
    /**
     * First Google account name, filled by obtainGoogleAccount; stays empty when there is no
     * account.
     */
    private String mGoogleID = "";
    /**
     * Filled only as a side effect of getIMEI, so getNetworkOperator returns empty until some ID
     * lookup has reached the telephony source.
     */
    private String mNetworkOperator = "";
    /**
     * First 10 characters of the Base64 form of the SHA-1 of mGoogleID; appended to the device ID
     * when the active source allows it.
     */
    private String mGoogleIDHash = "";
    /**
     * The ID source last tried by getZeroID, with a flag saying whether the Google account hash
     * may be appended to its ID; reset to (none, false) when no source yields a valid ID.
     */
    private Pair<DeviceIdSource, Boolean> mActiveId = new Pair<>(DeviceIdSource.none, false);
    private final PermissionCallback mDefaultPermissionCallback = new DefaultPermissionCallback(this);
    private final AudioManager mAudioManager;
    private Context mContext;
    private int mDefAudioStream;
    private static final String PLATFORM_CHECK_SCHEME = "platform-check://";
    private static final String PLATFORM_ASK_SCHEME = "platform-ask://";
    private static final String CHECK_LOC_SERVICES_HOST = "check.loc_services";
    private static final String OPEN_LOC_SETTINGS_HOST = "open.loc_settings";
    private static final String OPEN_APP_SETTINGS_HOST = "open.app_settings";
    /**
     * Remembers which SMS intent style last launched successfully so later sends skip the other
     * style.
     */
    private int mCachedSmsVariant = SmsVariant.UNKNOWN;
    /**
     * Set by create and cleared by destroy; instance() returns null outside that window.
     */
    private static Callback mInstance = null;
    /**
     * Maps a request code to the callback string given to startActivityOrSendBroadcast; it is
     * static, so entries outlive a destroy and create cycle.
     */
    static SparseArray<String> response_map = new SparseArray<>();

    /**
     * The order matters: getZeroID sets mActiveId, and only then can its flag decide whether to
     * read the Google account eagerly.
     */
    private Callback(Context ctx) {
        mContext = ctx;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mDefAudioStream = AppLifecycle.getDefaultStream();
        // Prefetch
        mCachedZeroID = getZeroID();
        if (mActiveId.second)
            obtainGoogleAccount();
        // The tone thread and player exist before the instance is passed to Natives.
        initTone();
        Natives.initWrapper(this);
        Natives.initHttpWrapper(HttpCallback.create(0));
    }

    /**
     * Returns true as soon as the request is issued, not when it is granted; outcomes go to
     * mDefaultPermissionCallback, and null or empty input returns false without asking.
     */
    private boolean askPermissions(String permissions) {
        boolean result;
        if (permissions == null || permissions.length() == 0)
            result = false;
        else {
            // Comma-separated permission names, for example "A,B" becomes two entries requested
            // together.
            String[] android_p = permissions.split(",");
            PermissionHelper.requestPermissionsForContext(mContext, android_p, mDefaultPermissionCallback);
            result = true;
        }
        return result;
    }

    /**
     * The text after the check scheme is either one of three fixed hosts or a comma-separated
     * permission list; the hosts are matched first, so a permission list never reaches them by
     * accident.
     */
    private boolean checkPermissions(String permissions, String callback) {
        boolean result = false;
        if (permissions != null && permissions.length() != 0) {
            switch (permissions) {
                case OPEN_APP_SETTINGS_HOST:
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", mContext.getPackageName(), null));
                    // For the settings hosts the result means the screen was launched or
                    // broadcast, not that anything is enabled.
                    result = startActivityOrSendBroadcast(intent, callback);
                    break;
                case OPEN_LOC_SETTINGS_HOST:
                    Intent loc_intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    result = startActivityOrSendBroadcast(loc_intent, callback);
                    break;
                case CHECK_LOC_SERVICES_HOST:
                    // Reports ready when the car link is ready even if device GPS is off.
                    result = CarLinkManager.getInstance().isReady() || isGpsLocationEnabled(mContext);
                    break;
                default:
                    String[] android_p = permissions.split(",");
                    result = PermissionHelper.hasPermissions(mContext, android_p);
                    break;
            }
        }
        return result;
    }

    /**
     * Tears down in reverse of setup; the native wrapper is cleared before the tone thread stops,
     * and nulling mToneHandler makes any later tonePlay return early.
     */
    private void clear() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ArthurTTS.killEngine(mContext);
        Natives.clearWrapper();
        // Quitting the looper ends the HandlerThread started in initTone; tone messages still
        // queued are dropped.
        mToneLooper.quit();
        mToneHandler = null;
        mToneData.release();
        mToneData = null;
    }

    public static void create(Context ctx) {
        if (null == mInstance) {
            mInstance = new Callback(ctx);
        }
    }

    public static void destroy() {
        if (mInstance != null) {
            mInstance.clear();
            mInstance = null;
        }
    }

    /**
     * Converts a packed RGBA value to Android's ARGB order; for 0x11223344 red is 0x11, green
     * 0x22, blue 0x33 and alpha 0x44.
     */
    public static int from_rgba_int(int color_int) {
        int alpha = color_int & 0xff;
        int blue = (color_int & 0xff00) >> 8;
        int green = (color_int & 0xff0000) >> 16;
        // Unsigned shift keeps red in 0 to 255 when the top bit is set, where a signed shift would
        // give a negative value.
        int red = (color_int & 0xff000000) >>> 24;
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Reads a vendor setting named "read_uuid"; any lookup failure, null or empty value yields "".
     */
    private String getBuzzUUID() {
        String result = null;
        try {
            result = Settings.System.getString(mContext.getContentResolver(), "read_uuid");
        } catch (Exception ignore) {
        }
        if (result == null || result.length() == 0) result = "";
        return result;
    }

    /**
     * Reads Build.SERIAL through reflection, returning "" on any failure.
     */
    private String getGingerbreadSerial() {
        String serial = "";
        try {
            Class build = Class.forName("android.os.Build");
            Field id = build.getField("SERIAL");
            if (id != null) serial = (String) id.get(build);
        } catch (Exception ignore) {
        }
        return serial;
    }

    /**
     * May return null when there is no telephony service or no device ID; callers pass the result
     * through isValidID.
     */
    private String getIMEI() {
        String imei = null;
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            mNetworkOperator = telephonyManager.getNetworkOperator();
            if (mNetworkOperator == null) mNetworkOperator = "";
            imei = telephonyManager.getDeviceId();
        }
        return imei;
    }

    // Please do not call this method on UI thread, it may slow down your application.
    private String getMACAddress() {
        String mac = "";
        WifiManager wifiMan = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        if (wifiMan != null) {
            boolean originalState = wifiMan.isWifiEnabled();
            if (!originalState) {
                wifiMan.setWifiEnabled(true);
                // Polls every 10 ms for at most about 500 ms; if WiFi is not yet enabled by then
                // the connection info is read anyway.
                long time0 = SystemClock.uptimeMillis() + 500L;
                do {
                    // This cycle may sleep up to 500ms depending on the HW,
                    // user may perceive lag on UI, please be warned!
                    if (wifiMan.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                        break;
                    }
                    SystemClock.sleep(10);
                } while (SystemClock.uptimeMillis() <= time0);
            }
            WifiInfo wifi = wifiMan.getConnectionInfo();
            if (wifi != null) {
                mac = wifi.getMacAddress();
            }
            if (!originalState) {
                wifiMan.setWifiEnabled(false); // Pretend that we didn't do anything
            }
        }
        return mac;
    }

    /**
     * Reads a hidden system property by reflection; a missing class or method, or any invocation
     * error, yields "".
     */
    private String getSystemProperty(String key) {
        String result = "";
        try {
            Class systemProps = Class.forName("android.os.SystemProperties");
            Method method = systemProps.getMethod("get", new Class[]{String.class});
            if (method != null) result = (String) method.invoke(systemProps, new Object[]{key});
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * Walks the sources from parseDeviceOrder in order and returns the first valid ID, leaving
     * mActiveId on the source that produced it; for "-mac:+guid" with no MAC, the result is the
     * Android ID and mActiveId becomes (guid, true).
     */
    private String getZeroID() {
        String id;
        // Loop all tokens until requested identificator is found
        for (Pair<DeviceIdSource, Boolean> entry : parseDeviceOrder()) {
            mActiveId = entry;
            switch (mActiveId.first) {
                case imei:
                    id = getIMEI();
                    if (isValidID(id)) return id;
                    break;
                case ginger:
                    id = getGingerbreadSerial();
                    if (isValidID(id)) return id;
                    break;
                case sno2:
                    id = getSystemProperty("ro.serialno");
                    if (isValidID(id)) return id;
                    break;
                case mac:
                    id = getMACAddress();
                    if (isValidID(id)) return id;
                    break;
                case guid:
                    id = getSpecificID("android.provider.Settings.Secure.ANDROID_ID");
                    if (isValidID(id)) return id;
                    break;
                case buzz:
                    id = getBuzzUUID();
                    if (isValidID(id)) return id;
                    break;
            }
        }
        mActiveId = new Pair<>(DeviceIdSource.none, false);
        return "";
    }

    private boolean hasSpeechRecognition() {
        return ArthurSpeechRecognition.isSpeechAvailable(mContext);
    }

    /**
     * Uses four times the platform minimum buffer for 44.1 kHz mono 16-bit PCM.
     */
    private void initTone() {
        int minimum = AudioTrack.getMinBufferSize(44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 4;
        // getMinBufferSize returns a negative error code on failure, which stays negative after
        // the multiply, so a fixed 4096-byte buffer is used instead.
        if (minimum < 0) minimum = 4096;
        AudioTrack trackplayer = new AudioTrack(
                AudioManager.STREAM_MUSIC,
                44100,                                // Sample rate in hertz
                AudioFormat.CHANNEL_OUT_MONO,     // Channel mask - mono
                AudioFormat.ENCODING_PCM_16BIT,   // PCM16
                minimum,                        // Minimum buffer size - 4 times minimum AudioTrack size
                AudioTrack.MODE_STREAM);

        mToneData = new AudioTrackPlayer(mAudioManager, trackplayer);
        // Tones are played on their own looper thread so tonePlay only posts a message and
        // returns.
        HandlerThread thread = new HandlerThread("tone handler");
        thread.start();
        mToneLooper = thread.getLooper();
        mToneHandler = new Handler(mToneLooper, new ToneHandlerCallback(this));
    }

    public static Callback instance() {
        return mInstance;
    }

    /**
     * True only when the target class name contains "ProxyAuth"; openUrl then clears the intent's
     * action.
     */
    private boolean isFacebookIntent(Intent intent) {
        return intent.getComponent() != null &&
                intent.getComponent().getClassName() != null &&
                intent.getComponent().getClassName().contains("ProxyAuth");
    }

    /**
     * On KitKat and later only high-accuracy mode counts as enabled; a missing setting leaves mode
     * off and returns false, and before KitKat the allowed providers string must contain "gps".
     */
    private static boolean isGpsLocationEnabled(Context context) {
        boolean load_status = false;
        int mode = Settings.Secure.LOCATION_MODE_OFF;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            if (mode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY) {
                load_status = true;
            }
        } else {
            String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            if (!TextUtils.isEmpty(locationProviders) && locationProviders.contains(LocationManager.GPS_PROVIDER)) {
                load_status = true;
            }
        }

        return load_status;
    }

    /**
     * True when the intent resolves to a non-exported activity of this package; openUrl refuses
     * such intents.
     */
    private boolean isPrivateOwnActivity(Intent intent) {
        ResolveInfo info = mContext.getPackageManager().resolveActivity(intent, 0);
        return info != null && info.activityInfo != null && !info.activityInfo.exported
                && mContext.getPackageName().equals(info.activityInfo.packageName);
    }

    /**
     * An ID is valid when non-null, non-empty and not starting with eight zero digits;
     * "00000000abc" is rejected, "0000000a" is accepted.
     */
    private boolean isValidID(String id) {
        return ((id != null) && (id.length() > 0) && (!id.startsWith("00000000")));
    }

    /**
     * Without an account the method returns before hashing, so mGoogleIDHash stays empty and
     * getDeviceID uses the bare ID.
     */
    private void obtainGoogleAccount() {
        AccountManager accManager = AccountManager.get(mContext);
        if (accManager != null) {
            try {
                Account[] accounts = accManager.getAccountsByType("com.google");
                if (accounts.length == 0) return;
                mGoogleID = accounts[0].name.trim();
            } catch (SecurityException e) {
                // If we do not have the permission to read accounts
                Logger.logError(this, "obtainGoogleAccount - no READ_ACCOUNT permission", e);
            }
            try {
                MessageDigest crypt = MessageDigest.getInstance("SHA1");
                // The hash is cut to its first 10 Base64 characters, and a 20-byte SHA-1 encodes
                // to more than that.
                mGoogleIDHash = Base64Encoder.encode(crypt.digest(mGoogleID.getBytes())).substring(0, 10);
            } catch (NoSuchAlgorithmException e) {
                Logger.logError(this, "obtainGoogleAccount", e);
            }
        }
    }

    /**
     * Splits the device_id_order string resource on ":"; a "-" prefix disables the Google hash for
     * that source, "+" or no prefix enables it, so "+imei:-mac:guid" gives (imei, true), (mac,
     * false), (guid, true).
     */
    private List<Pair<DeviceIdSource, Boolean>> parseDeviceOrder() {
        List<Pair<DeviceIdSource, Boolean>> list = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(mContext.getString(ResourceIds.device_id_order), ":");
        while (st.hasMoreElements()) {
            String token = st.nextToken();
            try {
                // StringTokenizer never returns empty tokens, so charAt(0) always has a character.
                if (token.charAt(0) == '-') {
                    list.add(new Pair<>(DeviceIdSource.valueOf(token.substring(1)), false));
                } else if (token.charAt(0) == '+') {
                    list.add(new Pair<>(DeviceIdSource.valueOf(token.substring(1)), true));
                } else {
                    list.add(new Pair<>(DeviceIdSource.valueOf(token), true));
                }
            } catch (IllegalArgumentException e) {
                // Names that are not DeviceIdSource constants are skipped with a warning and the
                // rest of the order still applies.
                Logger.logWarning(this, "Invalid device ID token: " + token);
            }
        }
        return list;
    }

    /**
     * Always returns true once the intent is started or broadcast; an activity start failure
     * throws to the caller.
     */
    private boolean startActivityOrSendBroadcast(Intent intent, String callback) {
        boolean result;
        Context ctx = AppClass.getInstance().getActivity();
        if (ctx == null) {
            ctx = mContext;
            // Without a current activity the service context needs a new task; setFlags replaces
            // any flags the intent already had.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (callback == null || callback.length() == 0) {
            ctx.startActivity(intent);
            result = true;
        } else {
            long now = System.currentTimeMillis();
            // Request code is (now % 365) times 86400, so it ranges from 0 to 31,449,600 and fits
            // an int; for now = 1000 it is 270 * 86400 = 23,328,000.
            int requestCode = (int) (now % 365 * 60 * 60 * 24);
            response_map.put(requestCode, callback);
            // Receivers of this local broadcast get the intent and the request code; the code is
            // the key of the callback stored in response_map.
            Intent broadcastIntent = new Intent("hr.zalritro.dp.common.goto_url").putExtra("intent", intent).putExtra("requestCode", requestCode);
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
            result = true;
        }
        return result;
    }

    @SuppressLint("NewApi")
    private boolean trySendSms2Kitkat(String msg, String phone) {
        Intent sendIntent;
        boolean result = false;
        if (mCachedSmsVariant == SmsVariant.UNKNOWN || mCachedSmsVariant == SmsVariant.LEGACY) {
            sendIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra("sms_body", msg);
            if (phone.length() > 0) sendIntent.putExtra("address", phone);
            try {
                mContext.startActivity(sendIntent);
                mCachedSmsVariant = SmsVariant.LEGACY;
                result = true;
            } catch (Exception ex) {
                Logger.logErrorMessage(ex.getLocalizedMessage());
            }
        }
        return result;
    }

    @SuppressLint("NewApi")
    private boolean trySendSmsKitkat(String msg, String phone) {
        Intent sendIntent;
        boolean result = false;
        if (mCachedSmsVariant == SmsVariant.UNKNOWN || mCachedSmsVariant == SmsVariant.KITKAT) {
            String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(mContext);
            sendIntent = new Intent(phone.length() > 0 ? Intent.ACTION_SENDTO : Intent.ACTION_SEND);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(phone.length() > 0 ? "sms_body" : Intent.EXTRA_TEXT, msg);
            if (phone.length() > 0) {
                sendIntent.putExtra("address", phone);
                sendIntent.setData(Uri.parse("smsto:" + phone));
            }
            if (defaultSmsPackageName != null) sendIntent.setPackage(defaultSmsPackageName);
            try {
                mContext.startActivity(sendIntent);
                // Caching KITKAT here makes later calls skip the legacy attempt; if both attempts
                // fail the cache stays UNKNOWN and both are retried next time.
                mCachedSmsVariant = SmsVariant.KITKAT;
                result = true;
            } catch (Exception ex) {
                Logger.logErrorMessage(ex.getLocalizedMessage());
            }
        }
        return result;
    }

    public void analyticsCampaign(String utm) {
        AppAnalyticsCreator.getInstance().trackCampaign(utm);
    }

    public void analyticsDimension(int index, String value) {
        AppAnalyticsCreator.getInstance().trackCodedEvent(index, value);
    }

    public void analyticsEvent(String category, String action, String label) {
        AppAnalyticsCreator.getInstance().trackEvent(category, action, label);
    }

    public void analyticsInit(String trackerId, String name, boolean halfSpeed) {
        AppAnalyticsCreator.getInstance().createAnalytics(trackerId, mContext, name, halfSpeed);
    }

    public void analyticsItemEvent(String category, String action, String label, String itemId, double itemValue, String currencyCode) {
        AppAnalyticsCreator.getInstance().trackEventWithValue(category, action, label, itemId, itemValue, currencyCode);
    }

    public void analyticsScreen(String screenCode) {
        AppAnalyticsCreator.getInstance().trackScreen(screenCode);
    }

    public void apiNotification(int code, String data) {
        ApiBridge.getInstance().sendNotification(mContext, code, data);
    }

    public void apiResponse(int code, String data) {
        ApiBridge.getInstance().sendResponse(mContext, code, data);
    }

    /**
     * Returns the player as a plain Object handle for native code; the other audio methods cast it
     * back and ignore null.
     */
    public Object audioCreate(int s_rate, int s_type, int def_buffer_size) {
        // Unlike the tone player, these players use the app's default stream from AppLifecycle.
        return new AudioTrackPlayer(mAudioManager, mDefAudioStream, s_rate, s_type, def_buffer_size);
    }

    public int audioGetBufferSize(int s_rate, int s_type, int def_buffer_size) {
        return AudioTrackPlayer.getBufferSize(s_rate, s_type, def_buffer_size);
    }

    public void audioPlay(Object instance) {
        if (null != instance) ((AudioTrackPlayer) instance).play();
    }

    public void audioRelease(Object instance) {
        if (null != instance) ((AudioTrackPlayer) instance).release();
    }

    public void audioStop(Object instance) {
        AudioTrackPlayer player = (AudioTrackPlayer) instance;
        if (null != player) player.stop();
    }

    public void audioWrite(Object instance, byte[] buffer) {
        AudioTrackPlayer player = (AudioTrackPlayer) instance;
        if (null != player) player.write(buffer);
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call.
     */
    public void call(String number) {
        // While the car link is active, no dialer is opened here.
        if (!CarLinkManager.getInstance().isActive()) {
            Intent intent = new Intent(Intent.ACTION_DIAL,
                    Uri.fromParts("tel", number, null));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Platform-check and platform-ask URLs are reported openable without inspection; other URLs
     * must resolve to an activity, and null, empty or unparsable URLs give false.
     */
    public boolean canOpenUrl(String url) {
        boolean result = true;
        if (url != null && url.length() != 0) {
            try {
                if (!url.startsWith(PLATFORM_CHECK_SCHEME) && !url.startsWith(PLATFORM_ASK_SCHEME)) {
                    Intent intent;
                    if (url.startsWith("intent:")) {
/*
                    Android custom intent url, array parameters (A[Si]) are stripped before parsing.
*/
                        String removedParamsFromIntentUrl = url.replaceAll("A[Si]\\..+?=.+?;", "");
                        // The stripped URL is only used to test resolution here; openUrl later
                        // re-adds the array parameters as extras.
                        intent = Intent.parseUri(removedParamsFromIntentUrl, Intent.URI_INTENT_SCHEME);
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    PackageManager packageManager = mContext.getPackageManager();
                    if (packageManager.resolveActivity(intent, 0) == null) {
                        result = false;
                    }
                }
            } catch (Exception ex) {
                Logger.logErrorMessage(ex.getLocalizedMessage());
                result = false;
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Requires the instance to have been created with a Service context, since the context is cast
     * to Service to stop it.
     */
    public void crashed() {
        new RuntimeException("Arthur crashed").printStackTrace();
        ((Service) mContext).stopSelf();
    }

    public Object createMediaView(long id) {
        return new ArthurMediaView(id);
    }

    public Object createNativePopup(long id) {
        return new NativePopup(id);
    }

    public Object createSpeechRecognition() {
        // Returns null when speech recognition is unavailable, so native callers must handle a
        // null object.
        return !hasSpeechRecognition() ? null : new ArthurSpeechRecognition(mContext);
    }

    public Object createTTSPlayer() {
        // TTS needs Lollipop or later; clear() uses the same check before killing the engine.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? new ArthurTTS(mContext) : null;
    }

    public Object createTextInput(long id, float pixel_ratio) {
        return new TextInputCallback(id, pixel_ratio);
    }

    public Object createWebView(long id) {
        return new ArthurWebView(id);
    }

    /**
     * Maps the car link feature names to indices 0 to 4 for CarLinkManager; any unknown name
     * returns false.
     */
    public boolean featureAvailable(String featureName) {
        boolean result = false;
        switch (featureName) {
            case "bosch":
                result = CarLinkManager.getInstance().isFeatureSupported(0);
                break;
            case "harman":
                result = CarLinkManager.getInstance().isFeatureSupported(1);
                break;
            case "weblink":
                result = CarLinkManager.getInstance().isFeatureSupported(2);
                break;
            case "mirrorlink":
                result = CarLinkManager.getInstance().isFeatureSupported(3);
                break;
            case "pioneer":
                result = CarLinkManager.getInstance().isFeatureSupported(4);
                break;
            case "speech_recognition":
                result = hasSpeechRecognition();
                break;
            case "google_analytics":
                result = AppAnalyticsCreator.getInstance().hasAnalytics("google");
                break;
            case "facebook_analytics":
                result = AppAnalyticsCreator.getInstance().hasAnalytics("facebook");
                break;
        }
        return result;
    }

    /**
     * Computes the ID once and caches it in mDeviceID; if all sources fail the cached value is
     * empty and the lookup reruns on the next call.
     */
    public String getDeviceID() {
        if (mDeviceID.length() == 0) {
            // This should be set only once
            mCachedZeroID = getZeroID();
            // A device ID from the vendor UUID source is used as is, without the account hash.
            if (mActiveId.first == DeviceIdSource.buzz && isValidID(mCachedZeroID)) {
                // Strictly use BUZZ UUID, no hash & no Google ID
                mDeviceID = mCachedZeroID;
                return mDeviceID;
            }
            // Proceed with standard processing
            if (mActiveId.second) {
                if (mGoogleIDHash.length() == 0) obtainGoogleAccount();
                if (mGoogleIDHash.length() > 0) {
                    // For an ID "abc" and hash "XyZ12AbC34", the result is "abc-XyZ12AbC34".
                    mDeviceID = mCachedZeroID + "-" + mGoogleIDHash;
                } else {
                    mDeviceID = mCachedZeroID;
                }
            } else {
                mDeviceID = mCachedZeroID;
            }
        }
        return mDeviceID;
    }

    public String getGoogleID() {
        return mGoogleID;
    }

    public String getLanguageISOCode() {
        // Returns the locale's toString form, such as "en_US", not a bare ISO language code.
        return Locale.getDefault().toString();
    }

    public String getNetworkOperator() {
        return mNetworkOperator;
    }

    /**
     * Any result, including the joined "ALL" string, passes through isValidID at the end, so an
     * invalid value or unknown type yields "".
     */
    public String getSpecificID(String id_type) {
        String result = "";
        switch (id_type) {
            case "MAC":
                result = getMACAddress();
                break;
            case "FACTORY_IMEI":
                // Runs the full ordered lookup again, which also changes mActiveId.
                result = getZeroID();
                break;
            case "android.provider.Settings.Secure.ANDROID_ID":
                result = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
                break;
            case "android.os.build.SERIAL":
                result = getGingerbreadSerial();
                // Falls back to the ro.serialno property when the Build serial is unusable.
                if (!isValidID(result)) result = getSystemProperty("ro.serialno");
                break;
            case "BUZZ_UUID":
                result = getBuzzUUID();
                break;
            case "ALL":
                List<String> parts = new ArrayList<>();
                String s;
                s = getIMEI();
                if (isValidID(s)) parts.add("IMEI=" + s);
                s = getGingerbreadSerial();
                if (isValidID(s)) parts.add("build.serial=" + s);
                s = getSystemProperty("ro.serialno");
                if (isValidID(s)) parts.add("ro.serialno=" + s);
                s = getSystemProperty("ril.serialnumber");
                if (isValidID(s)) parts.add("ril.serialnumber=" + s);
                s = getSystemProperty("sys.serialnumber");
                if (isValidID(s)) parts.add("sys.serialnumber=" + s);
                // Joins only the valid labelled IDs with ";", for example
                // "IMEI=123;ro.serialno=456"; with none valid the result is empty.
                result = TextUtils.join(";", parts);
                break;
        }
        return (isValidID(result)) ? result : "";
    }

    public String getSupportInfo() {
        String result;
        JSONObject root = new JSONObject();
        try {
            root.put("Version", App.getVersionName(mContext));
            root.put("Model", Build.MANUFACTURER + " " + Build.MODEL);
            // Only the last decimal digit of the version code is reported, so version code 12345
            // gives "5".
            root.put("Build", String.valueOf(Long.parseLong(App.getVersionCode(mContext)) % 10));
            root.put("OS", "Android " + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")");
            root.put("IMEI", mCachedZeroID);
            root.put("Mail", getGoogleID());
            result = root.toString();
        } catch (JSONException e) {
            // Processing on exception
            result = "{\"Model\":\"" + Build.MANUFACTURER + " " + Build.MODEL +
                    "\",\"Android\":\"" + Build.VERSION.RELEASE +
                    " (SDK " + Build.VERSION.SDK_INT + ")\"}";
        }
        return result;
    }

    /**
     * Returns the default stream's volume as a percentage rounded down; with max 15 and current 9
     * it returns 900 / 15 = 60.
     */
    public int getVolume() {
        int maxVolume = mAudioManager.getStreamMaxVolume(mDefAudioStream);
        int cVolume = mAudioManager.getStreamVolume(mDefAudioStream);
        return cVolume * 100 / maxVolume; // Return value in percents
    }

    public void gotoSleep() {
        // Sleep and wake share this action and differ only in the boolean "extra": true here,
        // false in wakeUp.
        Intent sleepIntent = new Intent("hr.zalritro.dp.common.sleep").putExtra("extra", true);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(sleepIntent);
    }

    public boolean isOnBluetooth() {
        return mAudioManager.isBluetoothA2dpOn();
    }

    /**
     * Returns false for null or empty URLs and for any exception while parsing or launching, which
     * is logged rather than thrown.
     */
    public boolean openUrl(String url, String callback) {
        boolean result = false;
        if (url != null && url.length() != 0)
            try {
                if (url.startsWith(PLATFORM_CHECK_SCHEME)) {
                    result = checkPermissions(url.substring(PLATFORM_CHECK_SCHEME.length()), callback);
                } else if (url.startsWith(PLATFORM_ASK_SCHEME)) {
                    result = askPermissions(url.substring(PLATFORM_ASK_SCHEME.length()));
                } else {
                    Intent intent;
                    if (url.startsWith("intent:")) {
                    /*
                    Android custom intent url, array parameters (A[Si]) are stripped before parsing
                    and added back as extras below
                    */
                        String removedParamsFromIntentUrl = url.replaceAll("A[Si]\\..+?=.+?;", "");
                        intent = Intent.parseUri(removedParamsFromIntentUrl,
                                Intent.URI_INTENT_SCHEME);
                        // facebook callback intent hack.
                        if (isFacebookIntent(intent)) {
                            intent.setAction(null);
                        }
                        // Matches the array parameters in the original URL;
                        // "AS.names=%5B%22a%22%5D;" gives type S, key "names" and the decoded JSON
                        // ["a"], added as a string list extra.
                        Pattern regexParams = Pattern.compile("A([Si])\\.(.+?)=(.+?);");
                        Matcher m = regexParams.matcher(url);
                        while (m.find()) {
                            String type = m.group(1);
                            String key = m.group(2);
                            String encodedJsonArray = m.group(3);
                            JSONArray jsonArray = new JSONArray(Uri.decode(encodedJsonArray));

                            ArrayList values = new ArrayList(); // No check, let exception break out
                            for (int i = 0; i < jsonArray.length(); ++i) {
                                values.add(jsonArray.get(i));
                            }

                            if (type.matches("S")) {
                                intent.putStringArrayListExtra(key, values);
                            } else if (type.matches("i")) {
                                intent.putIntegerArrayListExtra(key, values);
                            }
                        }
                        // Clearing the selector and the URI grant flags keeps the parsed intent
                        // from using either; a URL that resolves to one of this app's non-exported
                        // activities is refused outright.
                        intent.setSelector(null);
                        intent.setFlags(intent.getFlags() & ~(Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION));
                        if (isPrivateOwnActivity(intent)) {
                            return false;
                        }
                    } else {
                        // Custom URI processing
                        String sUrl = url.startsWith("mailto:") ? url.replace("%5Cn", "%0A") : url;
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(sUrl));
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    result = startActivityOrSendBroadcast(intent, callback);
                }
            } catch (Exception ex) {
                Logger.logErrorMessage(ex.getLocalizedMessage());
            }

        return result;
    }

    /**
     * Level is scaled to the stream's range and rounded down; with max 15 and level 50 the index
     * is 750 / 100 = 7, and flags 0 show no volume UI.
     */
    public void setVolume(int level) {
        int maxVolume = mAudioManager.getStreamMaxVolume(mDefAudioStream);
        int nVolume = maxVolume * level / 100; // level is integer value from 0 to 100
        mAudioManager.setStreamVolume(mDefAudioStream, nVolume, 0);
    }

    /**
     * Failures are logged and not reported; on KitKat and later the legacy style is tried only
     * when the KitKat style did not launch.
     */
    public void sms(String message, String recipient) {
        // Emulate OpenURL behavior here, launch and forget ...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (!trySendSmsKitkat(message, recipient))
                trySendSms2Kitkat(message, recipient);
        } else {
            Intent sendIntent = new Intent(Intent.ACTION_VIEW);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.putExtra("sms_body", message);
            if (recipient.length() > 0) sendIntent.putExtra("address", recipient);
            sendIntent.setType("vnd.android-dir/mms-sms");
            try {
                mContext.startActivity(sendIntent);
            } catch (Exception ex) {
                Logger.logErrorMessage(ex.getLocalizedMessage());
            }
        }
    }

    public void startMessagingRegistration() {
        FCMIntentService.registerToMessaging(mContext);
    }

    /**
     * Data is handed to the tone thread as the message object; calls are dropped while muted
     * through the car link or after clear().
     */
    public void tonePlay(byte[] data) {
        if (mToneHandler == null || CarLinkManager.getInstance().isMuted())
            return;    // Tone function not initialized or tone is muted
        Message msg = mToneHandler.obtainMessage(PLAY_TONE_MSG, data);
        mToneHandler.sendMessage(msg);
    }

    /**
     * Opens the file with the package archive MIME type so the system installer can handle it.
     */
    public void updateApplication(String filePath) {
        Uri uri = Uri.fromFile(new File(filePath));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }

    public int voiceCmdDelay() {
        return AppLifecycle.getVoiceCmdDelay();
    }

    public void wakeUp() {
        // Same action as gotoSleep, with the extra set to false to signal wake.
        Intent wakeupIntent = new Intent("hr.zalritro.dp.common.sleep").putExtra("extra", false);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(wakeupIntent);
    }
}
