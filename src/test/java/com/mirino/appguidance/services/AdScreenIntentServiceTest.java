package com.mirino.appguidance.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;

import com.mirino.appguidance.HostTestBase;
import com.mirino.appguidance.model.CdnAd;
import com.mirino.appguidance.util.Constants;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AdScreenIntentServiceTest extends HostTestBase {

    private final MockWebServer imageServer = new MockWebServer();

    @Before
    public void serveImages() throws IOException {
        final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/ad_play.png"));
        imageServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setBody(new Buffer().write(png));
            }
        });
        imageServer.start();
    }

    @After
    public void stopImageServer() throws IOException {
        imageServer.shutdown();
    }

    private String ad(String host, String guest, String action, int total) {
        return host + ";" + guest + ";" + action + ";" + imageServer.url("/" + guest + ".png") + ";null;" + total
                + ";24;" + imageServer.url("/button.png") + "\n";
    }

    private void lists(String base, String user) throws IOException {
        write(new File(app.getFilesDir(), Constants.SHOW_RECOMMENDED_AD_FILE), base);
        write(new File(app.getFilesDir(), Constants.SHOW_RECOMMENDED_AD_FILE_USER), user);
    }

    /** Runs the ad check for the package and returns the AdScreenService start, or null. */
    private Intent check(String pkg, boolean forceLaunch) {
        Intent intent = new Intent(app, AdScreenIntentService.class).putExtra("packageName", pkg)
                .putExtra("force_launch", forceLaunch);
        Robolectric.buildIntentService(AdScreenIntentService.class, intent).create().get().onHandleIntent(intent);
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (AdScreenService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void firstMatchingAdIsShownWithItsImagesDownloadedOnce() throws IOException {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.guest.installed";
        shadowOf(app.getPackageManager()).installPackage(installed);
        lists(ad("com\\.game\\..*", "com.guest.installed", "market", 3) + ad("com\\.game\\.x", "com.guest.two", "market", 3),
                ad("com\\.game\\.x", "com.guest.three", "market", 3));

        Intent shown = check("com.game.x", false);

        assertEquals("com.guest.two", ((CdnAd) shown.getParcelableExtra("cdnApp")).getGuestPackageName());
        assertTrue(new File(shown.getStringExtra("posterPath")).exists());
        assertTrue(new File(shown.getStringExtra("playButtonPath")).exists());
        assertEquals("com.game.x", shown.getStringExtra("hostPackage"));
        assertFalse(shown.getBooleanExtra("do_not_send_stats", true));
        assertEquals(2, imageServer.getRequestCount());

        assertNotNull(check("com.game.x", false));
        assertEquals(2, imageServer.getRequestCount());
    }

    @Test
    public void keymappingAdsWithAUserCfgAndAdsShownTheirTotalAreSkippedUnlessForced() throws IOException {
        lists(ad("com\\.game\\.k", "null", "keymapping", 3) + ad("com\\.game\\.t", "com.guest.t", "market", 2), "");
        write(externalFile("windows/InputMapper/UserFiles/com.game.k.cfg"), "[Keys]\n");
        assertNull(check("com.game.k", true));

        app.getSharedPreferences("homeSharedPref", 0).edit().putInt("com.game.t_com.guest.t_AD_SHOWN", 2).commit();
        assertNull(check("com.game.t", false));
        assertNotNull(check("com.game.t", true));
    }

    @Test
    public void tildeLineOfTheUserListRemovesTheBaseListsAdsForThatHost() throws IOException {
        lists(ad("com\\.game\\.r", "com.guest.r", "market", 3) + ad("com\\.game\\.s", "com.guest.s", "market", 3),
                "~com\\.game\\.r;null;null;null;null;0;0\n");
        assertNull(check("com.game.r", true));
        assertNotNull(check("com.game.s", true));
    }
}
