/*
 * Prepares an AppService's data on a worker thread before the intent that started it is handled.
 * The constructor picks the data directory and shows a progress bar if assets need copying.
 * doInBackground copies and extracts them. onPostExecute hides the bar and hands the intent to
 * AppService.handleIntent once the service counts as in the foreground.
 */
package hr.zalritro.arthur.common;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

final class ServiceStartTask extends AsyncTask
{
    final AppService service;
    final Intent intent;

    public ServiceStartTask(AppService service, Intent intent)
    {
        this.service = service;
        // Chosen once per service: the external files dir when it exists, else the internal files
        // dir, always ending in a slash.
        if (service.dataDir == null) {
            File filesDir = service.getExternalFilesDir(null);
            if (filesDir != null && filesDir.exists())
                service.dataDir = filesDir.getAbsolutePath() + "/";
            else
                service.dataDir = service.getFilesDir().getAbsolutePath() + "/";
        }
        this.intent = intent;
        if (service.needsAssetCopy())
            LocalBroadcastManager.getInstance(service).sendBroadcast(
                    new Intent("hr.zalritro.dp.common.show_progress")
                            .putExtra("show", true)
                            .putExtra("progress_text", "Unpacking archive. Please wait..."));
    }

    @Override
    protected final Object doInBackground(Object[] params)
    {
        if (service.needsAssetCopy())
        {
            AppService.copyAssets(service);
            AppService.extractArchive(service);
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object o)
    {
        // Only an unset flag is re-checked; once true it stays true.
        if (!service.inForeground)
            service.inForeground = AppService.checkUnpacked(service);
        // hide progress bar
        LocalBroadcastManager.getInstance(service).sendBroadcast(
                new Intent("hr.zalritro.dp.common.show_progress").putExtra("show", false));

        if (service.inForeground)
            AppService.handleIntent(service, intent);
    }
}
