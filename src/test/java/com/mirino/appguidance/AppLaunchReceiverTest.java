/*
 * Sends "com.mirino.APP_LAUNCHED" broadcasts to AppLaunchReceiver and checks which services it
 * stops and starts. Each test begins with an ad list on disk that names com.game.ad, and
 * HostTestBase clears the receiver's remembered package so no launch counts as a repeat of an
 * earlier test.
 */
package com.mirino.appguidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.mirino.appguidance.services.AdScreenIntentService;
import com.mirino.appguidance.services.AdScreenService;
import com.mirino.appguidance.services.AppSettingsService;
import com.mirino.appguidance.util.Constants;

import java.io.File;
import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

public class AppLaunchReceiverTest extends HostTestBase {

    private ShadowApplication host;

    @Before
    public void adList() throws IOException {
        // The shadow records stopped and started service intents without running them, in call
        // order.
        host = shadowOf(app);
        write(new File(app.getFilesDir(), Constants.SHOW_RECOMMENDED_AD_FILE),
                "com\\.game\\.ad;com.guest.one;market;http://posters/p.png;null;3;24\n");
    }

    private void launch(String pkg, String source) {
        Intent intent = new Intent("com.mirino.APP_LAUNCHED").putExtra("pkg", pkg);
        if (source != null) {
            intent.putExtra("source", source);
        }
        app.sendBroadcast(intent);
        // Broadcasts are delivered on the main looper, so it is idled to run the receiver before
        // the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launchOfAnAdsHostStopsTheShownAdAndStartsTheAdCheck() {
        launch("com.game.ad", null);

        // Expected order: the shown ad is stopped, AppSettingsService is started, then the ad
        // check for the launched package with force_launch set.
        assertEquals(AdScreenService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        assertEquals(AppSettingsService.class.getName(), host.getNextStartedService().getComponent().getClassName());
        Intent adCheck = host.getNextStartedService();
        assertEquals(AdScreenIntentService.class.getName(), adCheck.getComponent().getClassName());
        assertEquals("com.game.ad", adCheck.getStringExtra("packageName"));
        assertTrue(adCheck.getBooleanExtra("force_launch", false));
    }

    @Test
    public void ownBroadcastsEmptyPackagesAndRepeatsAreIgnored() {
        // A broadcast without pkg, one whose source is the guidance app itself, and an empty
        // package each start and stop nothing.
        app.sendBroadcast(new Intent("com.mirino.APP_LAUNCHED"));
        launch("com.game.ad", "com.mirino.appguidance");
        launch("", null);
        assertNull(host.getNextStoppedService());
        assertNull(host.getNextStartedService());

        launch("com.game.ad", null);
        // The first launch's starts are cleared so only the repeat's effects are checked: it still
        // stops the shown ad but starts nothing.
        host.clearStartedServices();
        launch("com.game.ad", null);
        assertEquals(AdScreenService.class.getName(), host.getNextStoppedService().getComponent().getClassName());
        assertNull(host.getNextStartedService());
    }

    @Test
    public void listsDownloadedWithinADayAreNotFetchedAgain() {
        // A download time of now means the lists are current, and com.game.other is not in the
        // list, so nothing is started.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong(Constants.KEY_SHOW_RECOMMENDED_AD_DOWNLOAD_TIME, System.currentTimeMillis()).commit();
        launch("com.game.other", null);
        assertNull(host.getNextStartedService());
    }
}
