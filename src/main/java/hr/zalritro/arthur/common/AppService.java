package hr.zalritro.arthur.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Hosts the engine: creates the frame scheduler and the engine's callbacks, unpacks the data
 * archive on the first run of each version, starts the engine and tells the activity.
 */
public class AppService extends Service
{
  /** The data archive shipped in assets, unpacked into dataDir. */
  static final String ARCHIVE = "arthur.zip";
  /** The folder the archive unpacks to. */
  static final String DATA_FOLDER = "data";
  static final String NOTIFICATION_CHANNEL = "engine";

  String dataDir;
  boolean inForeground;
  private boolean starting;
  /** Keeps the scheduler's screenOn in step with the screen; Android sends these only to receivers registered in code. */
  private final BroadcastReceiver screenReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      setScreenOn(Intent.ACTION_SCREEN_ON.equals(intent.getAction()));
    }
  };

  @Override
  public void onCreate()
  {
    super.onCreate();
    FrameScheduler.create(this);
    Callback.create(this);
    PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
    setScreenOn(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? power.isInteractive() : power.isScreenOn());
    IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    filter.addAction(Intent.ACTION_SCREEN_OFF);
    registerReceiver(screenReceiver, filter);
  }

  @Override
  public void onDestroy()
  {
    unregisterReceiver(screenReceiver);
    super.onDestroy();
  }

  private static void setScreenOn(boolean on)
  {
    FrameScheduler scheduler = FrameScheduler.getInstance();
    synchronized (scheduler.lock)
    {
      scheduler.screenOn = on;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // an intent that comes while the start task runs waits in the scheduler's queue like the others
    if (inForeground || starting)
      handleIntent(this, intent);
    else
    {
      starting = true;
      new ServiceStartTask(this, intent).execute();
    }
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  /** True when the stored version code is not this version's: the assets are copied again. */
  final boolean needsAssetCopy()
  {
    String stored = getSharedPreferences(App.class.getName(), Context.MODE_PRIVATE).getString("hr.zalritro.dp.common.app_initialized", null);
    return !App.getVersionCode(this).equals(stored);
  }

  /** Copies each file at the root of the assets into dataDir. */
  static void copyAssets(AppService service)
  {
    AssetManager assets = service.getAssets();
    try
    {
      for (String name : assets.list(""))
      {
        try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(service.dataDir + name))
        {
          copy(in, out);
        }
        catch (IOException e)
        {
          // a folder of the assets, not a file
          Logger.debug(service, "copyAssets: skipped " + name);
        }
      }
    }
    catch (IOException e)
    {
      Logger.error(service, "copyAssets", e);
    }
  }

  /** Unpacks the archive into dataDir, then deletes it. */
  static void extractArchive(AppService service)
  {
    File archive = new File(service.dataDir + ARCHIVE);
    File root = new File(service.dataDir);
    try (ZipInputStream zip = new ZipInputStream(new FileInputStream(archive)))
    {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
      {
        File target = new File(root, entry.getName());
        if (entry.isDirectory())
          target.mkdirs();
        else
        {
          target.getParentFile().mkdirs();
          try (OutputStream out = new FileOutputStream(target))
          {
            copy(zip, out);
          }
        }
      }
      zip.close();
      archive.delete();
    }
    catch (IOException e)
    {
      Logger.error(service, "extractArchive", e);
    }
  }

  private static void copy(InputStream in, OutputStream out) throws IOException
  {
    byte[] buffer = new byte[8192];
    for (int read; (read = in.read(buffer)) > 0; )
      out.write(buffer, 0, read);
  }

  /**
   * The data counts as unpacked when its folder exists and no archive is left half done. Only then
   * is the engine started and the activity told.
   */
  static boolean checkUnpacked(AppService service)
  {
    if (new File(service.dataDir + ARCHIVE).exists() || !new File(service.dataDir + DATA_FOLDER).isDirectory())
    {
      Logger.error(service, "checkUnpacked: data is not unpacked in " + service.dataDir);
      return false;
    }
    int result = Natives.init(service.dataDir, Locale.getDefault().toString(), App.getVersionName(service));
    Logger.debug(service, "engine init: " + result);
    FrameScheduler.getInstance().handler.sendEmptyMessage(1);
    LocalBroadcastManager.getInstance(service).sendBroadcast(new Intent("hr.zalritro.dp.common.app_initialized"));
    return true;
  }

  /** A push message's data goes to the engine through the scheduler's queue. */
  static void handleIntent(AppService service, Intent intent)
  {
    if (FCMIntentService.hasMessageData(intent))
      FCMIntentService.processIntent(intent);
  }

  /** The app's icon, ongoing, in the app's own channel (which Android 8 and later require). */
  static void configureNotification(Context context, NotificationCompat.Builder builder)
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
          new NotificationChannel(NOTIFICATION_CHANNEL, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
    builder.setSmallIcon(R.drawable.ic_notification).setOngoing(true).setChannelId(NOTIFICATION_CHANNEL);
  }

  /** Stops location, detaches the engine's callbacks and ends the engine, then the service. */
  final void stopSelfCleanly()
  {
    FrameScheduler scheduler = FrameScheduler.getInstance();
    if (scheduler != null)
    {
      scheduler.handler.removeCallbacksAndMessages(null);
      scheduler.gpsTracker.stopGps();
    }
    Callback.destroy();
    Natives.exit();
    stopForeground(true);
    stopSelf();
  }
}
