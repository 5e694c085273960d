/*
 * Downloads the package file an ad points to and installs it through a root shell. It reads a
 * CdnAd from the "cdnApp" extra and queues the ad's action URL with the system DownloadManager
 * into the public Downloads folder. It then polls that one download until it succeeds or fails.
 * Finally it rebuilds the file path from the download's title and passes a quoted pm install -r
 * command to Rooted.exec.
 */
package com.mirino.appguidance.services;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import com.mirino.appguidance.GuidanceScreen;
import com.mirino.appguidance.model.CdnAd;
import com.mirino.utils.Rooted;

import java.io.File;

public class AdInstallService extends IntentService {

    private static final String TAG = GuidanceScreen.TAG + AdInstallService.class.getSimpleName();
    /**
     * Set on each intent. IntentService handles intents one at a time on its worker thread, so
     * each run overwrites the previous ad.
     */
    private CdnAd cdnAd;

    public AdInstallService() {
        this("AdInstallService");

    }

    public AdInstallService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        // A missing bundle or a missing ad ends the run before anything is queued.
        if (bundle == null) {
            stopSelf();
        }
        else {
            cdnAd = bundle.getParcelable("cdnApp");
            if (cdnAd == null) {
                stopSelf();
            }
            else {

                DownloadManager downloadManager = (DownloadManager) this.getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Request request = new DownloadManager.Request(
                        Uri.parse(cdnAd.getActionIntent()));

                request.setDescription(cdnAd.getGuestPackageName());

                // The saved file is named after the guest package name, with no extension added.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,
                        cdnAd.getGuestPackageName());

                // The queue id is stored on the ad so that both status queries below can filter to
                // this one download.
                cdnAd.setDownloadQueueId(downloadManager.enqueue(request));

                boolean downloading = true;
                DownloadManager.Query q = new DownloadManager.Query();
                q.setFilterById(cdnAd.getDownloadQueueId());

                // The loop queries again at once after each pass, with no pause between passes. A
                // pending or running status just repeats it, and only success ends it.
                while (downloading) {
                    Cursor cursor = downloadManager.query(q);
                    // A failed or removed download has nothing to install.
                    if (!cursor.moveToFirst() || cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) ==
                            DownloadManager.STATUS_FAILED) {
                        Log.e(TAG, "download failed for package: " + cdnAd.getGuestPackageName());
                        cursor.close();
                        return;
                    }
                    if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) ==
                            DownloadManager.STATUS_SUCCESSFUL) {
                        downloading = false;
                    }
                    cursor.close();
                }

                try {
                    // Waits two seconds after success before reading the file. An interrupt cuts
                    // the wait short and the install goes ahead.
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    //do nothing
                }

                Log.i(TAG, "download complete for package: " + cdnAd.getGuestPackageName());

                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(cdnAd.getDownloadQueueId());

                Cursor c = dm.query(query);
                c.moveToFirst();
                // The install path is taken from the title column, not from the destination name
                // set above.
                String file = c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE));

                final String filePath =  Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                        + File.separator + file;

                Rooted.exec("pm install -r " + shellQuote(filePath));
                c.close();

            }

        }

    }

    /**
     * Wraps the value in single quotes for a POSIX shell and turns each embedded quote into '\''
     * so it closes, escapes and reopens the quoting; a'b becomes 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }

}
