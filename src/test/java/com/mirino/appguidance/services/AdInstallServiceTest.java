package com.mirino.appguidance.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Parcelable;

import com.mirino.appguidance.HostTestBase;
import com.mirino.appguidance.model.CdnAd;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;

public class AdInstallServiceTest extends HostTestBase {

    /** Runs the service while the host ends its download with that status; returns what the root shell printed. */
    private String install(final int status) throws Exception {
        MockWebServer cdn = new MockWebServer();
        cdn.enqueue(new MockResponse().setBody("apk"));
        cdn.start();
        CdnAd ad = CdnAd.build("com\\.game\\.x;com.guest.apk;" + cdn.url("/app.apk") + ";http://p;null;3;24");
        final Intent intent = new Intent(app, AdInstallService.class).putExtra("cdnApp", (Parcelable) ad);
        final DownloadManager downloadManager = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        final ShadowDownloadManager downloads = shadowOf(downloadManager);

        // The device's part: fetch the request into its destination, title it, report the status.
        Thread host = new Thread(() -> {
            try {
                while (downloads.getRequestCount() == 0) {
                    Thread.sleep(10);
                }
                Cursor queued = downloadManager.query(new DownloadManager.Query());
                queued.moveToFirst();
                DownloadManager.Request request = downloads.getRequest(
                        queued.getLong(queued.getColumnIndex(DownloadManager.COLUMN_ID)));
                queued.close();
                File destination = new File(shadowOf(request).getDestination().getPath());
                destination.getParentFile().mkdirs();
                try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
                    Files.copy(in, destination.toPath());
                }
                request.setTitle(destination.getName());
                shadowOf(request).setStatus(status);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        host.start();
        final AdInstallService service = Robolectric.buildIntentService(AdInstallService.class, intent).create().get();
        Thread worker = new Thread(() -> service.onHandleIntent(intent));
        worker.setDaemon(true);
        worker.start();
        worker.join(10000);
        host.join();
        cdn.shutdown();
        assertFalse("still waiting for the download", worker.isAlive());
        StringBuilder rootShell = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("com.mirino.utils.Rooted")) {
            rootShell.append(item.msg).append('\n');
        }
        return rootShell.toString();
    }

    @Test
    public void apkIsDownloadedThenInstalledThroughTheRootShell() throws Exception {
        String rootShell = install(DownloadManager.STATUS_SUCCESSFUL);

        String apk = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "com.guest.apk").getPath();
        assertTrue(rootShell, rootShell.contains("Success\npm install -r '" + apk + "' exited with 0"));
    }

    @Test
    public void aFailedDownloadEndsTheServiceWithNoInstall() throws Exception {
        assertEquals("", install(DownloadManager.STATUS_FAILED));
    }
}
