/*
 * Runs AppSettingsService against a MockWebServer whose URL is supplied as the bst.config.cdnurl
 * property, checking the boot path, the request shape, failure handling and the once-a-day rule.
 * Each test starts with an old base list on disk. runSettingsService starts the service and then
 * drains the serial executor, so both downloads have finished before any assertion.
 */
package com.mirino.appguidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mirino.appguidance.services.AppSettingsService;
import com.mirino.appguidance.util.Constants;
import com.mirino.appguidance.util.Utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemProperties;

public class BootDownloadTest extends HostTestBase {

    private final MockWebServer contentServer = new MockWebServer();
    private File baseList;

    @Before
    public void pointAtContentServer() throws Exception {
        contentServer.start();
        // The client takes the CDN base from this property, and HostTestBase resets the generator
        // singleton so each test's server port is used.
        ShadowSystemProperties.override("bst.config.cdnurl", contentServer.url("/").toString());
        baseList = write(new File(app.getFilesDir(), Constants.SHOW_RECOMMENDED_AD_FILE),
                "com\\.game\\.old;null;market;http://posters/p.png;null;3;24\n");
    }

    @After
    public void stopContentServer() throws Exception {
        contentServer.shutdown();
    }

    private void runSettingsService(Intent intent) throws InterruptedException {
        // Flags 0 and start id 1; the service's stopSelf(1) then matches this start.
        Robolectric.buildService(AppSettingsService.class, intent).create().startCommand(0, 1);
        // The downloads run on SerialExecutor, not in startCommand, so without draining, the
        // assertions would race them.
        drainSerialExecutor();
    }

    private long downloadTime() {
        return PreferenceManager.getDefaultSharedPreferences(app)
                .getLong(Constants.KEY_SHOW_RECOMMENDED_AD_DOWNLOAD_TIME, 0);
    }

    @Test
    public void bootDownloadsBothListsForTheNextAdCheck() throws Exception {
        ShadowSystemProperties.override("bst.config.country", "de");
        ShadowSystemProperties.override("bst.config.version", "4.1");
        ShadowSystemProperties.override("bst.config.oem", "oemx");
        ShadowSystemProperties.override("bst.config.guid", "guid-1");
        ShadowSystemProperties.override("bst.config.appsfeatures", String.valueOf(1 << 14));
        // Before the boot, the old list's package is found as an ad.
        assertTrue(Utils.getsInstance().adExists(app, "com.game.old", true, false));
        // Answers are served in request order: the base list gets the new line, and the user list
        // gets an empty body.
        contentServer.enqueue(new MockResponse().setBody("com\\.game\\.new;null;market;http://p;null;3;24\n"));
        contentServer.enqueue(new MockResponse().setBody(""));

        // The boot receiver is expected to start AppSettingsService; the shadow only records the
        // start, so the test runs that intent itself.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AppSettingsService.class.getName(), started.getComponent().getClassName());
        runSettingsService(started);

        RecordedRequest base = contentServer.takeRequest(5, TimeUnit.SECONDS);
        HttpUrl url = base.getRequestUrl();
        assertEquals("/content/.showrecommendedad.db", url.encodedPath());
        // The country property "de" is sent uppercased as "DE".
        assertEquals("DE", url.queryParameter("country"));
        assertEquals("4.1", url.queryParameter("version"));
        assertEquals("oemx", url.queryParameter("oem"));
        // gl_mode, locale and use_chinese_cdn pin the values the client derives from these
        // properties and the test locale.
        assertEquals("-1", url.queryParameter("gl_mode"));
        assertEquals("guid-1", url.queryParameter("guid"));
        assertEquals("en", url.queryParameter("locale"));
        assertEquals("true", url.queryParameter("use_chinese_cdn"));
        // The user agent joins the version and the guid.
        assertEquals("ExampleClient/4.1/guid-1 gzip", base.getHeader("USER-AGENT"));
        assertEquals("/content/.showrecommendedad_user.db",
                contentServer.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().encodedPath());
        // The download time was written within the last minute.
        assertTrue(System.currentTimeMillis() - downloadTime() < 60_000);
        // The new package is found because the service cleared the cached ads, so adExists reads
        // the file just written.
        assertTrue(Utils.getsInstance().adExists(app, "com.game.new", true, false));
    }

    @Test
    public void failedAnswerKeepsTheOldList() throws Exception {
        // Both requests fail: 500 for the base list and 404 for the user list.
        contentServer.enqueue(new MockResponse().setResponseCode(500));
        contentServer.enqueue(new MockResponse().setResponseCode(404));

        runSettingsService(new Intent(app, AppSettingsService.class).putExtra("force_download", true));

        // The second list is still requested after the first fails.
        assertEquals(2, contentServer.getRequestCount());
        // A failed answer never reaches the file, so the old line remains.
        assertTrue(new String(Files.readAllBytes(baseList.toPath()), StandardCharsets.UTF_8).contains("com\\.game\\.old"));
    }

    @Test
    public void withoutForceOnlyADayOldDownloadIsRepeated() throws Exception {
        // A download one second old is current, so no request is made.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.KEY_SHOW_RECOMMENDED_AD_DOWNLOAD_TIME, System.currentTimeMillis() - 1000).commit();
        runSettingsService(new Intent(app, AppSettingsService.class));
        assertEquals(0, contentServer.getRequestCount());

        // One second past Constants.TIME_INTERVAL, both lists are fetched again without the force
        // extra.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.KEY_SHOW_RECOMMENDED_AD_DOWNLOAD_TIME, System.currentTimeMillis() - Constants.TIME_INTERVAL - 1000).commit();
        contentServer.enqueue(new MockResponse());
        contentServer.enqueue(new MockResponse());
        runSettingsService(new Intent(app, AppSettingsService.class));
        assertEquals(2, contentServer.getRequestCount());
    }
}
