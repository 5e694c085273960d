package com.mirino.appguidance.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import com.mirino.appguidance.HostTestBase;
import com.mirino.appguidance.R;
import com.mirino.appguidance.model.CdnAd;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSystemProperties;

public class AdScreenServiceTest extends HostTestBase {

    private static final String KEY = "com.game.x_com.guest.two";
    private final MockWebServer hostAgent = new MockWebServer();
    private String posterPath;

    @Before
    public void pointAtHostAgent() throws IOException {
        hostAgent.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse();
            }
        });
        hostAgent.start();
        ShadowSystemProperties.override("bst.windowsAgent.addr", "127.0.0.1:" + hostAgent.getPort());
        ShadowSystemProperties.override("bst.config.bstandroidport", String.valueOf(hostAgent.getPort()));
        File poster = new File(app.getCacheDir(), "poster");
        Files.copy(Paths.get("src/main/res/drawable/ad_play.png"), poster.toPath());
        posterPath = poster.getAbsolutePath();
    }

    @After
    public void stopHostAgent() throws IOException {
        hostAgent.shutdown();
    }

    private SharedPreferences adHistory() {
        return app.getSharedPreferences("homeSharedPref", 0);
    }

    private Intent adIntent(String actionIntent, boolean doNotSendStats) {
        CdnAd ad = CdnAd.build("com\\.game\\.x;com.guest.two;" + actionIntent + ";http://p;null;3;24");
        return new Intent(app, AdScreenService.class).putExtra("cdnApp", (Parcelable) ad)
                .putExtra("posterPath", posterPath).putExtra("hostPackage", "com.game.x")
                .putExtra("do_not_send_stats", doNotSendStats);
    }

    /** Starts the overlay for an ad with that action and returns the newest window, or null. */
    private View show(String actionIntent, boolean doNotSendStats) {
        Robolectric.buildService(AdScreenService.class, adIntent(actionIntent, doNotSendStats)).create().startCommand(0, 1);
        List<View> views = windows();
        return views.isEmpty() ? null : views.get(views.size() - 1);
    }

    /** The next n requests to the host agent, each as its path and decoded body. */
    private String requests(int n) throws Exception {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < n; i++) {
            RecordedRequest request = hostAgent.takeRequest(5, TimeUnit.SECONDS);
            all.append(request.getPath()).append(' ')
                    .append(URLDecoder.decode(request.getBody().readUtf8(), "UTF-8")).append('\n');
        }
        return all.toString();
    }

    @Test
    public void overlayShowsThePosterAndPostsTheCountedImpression() throws Exception {
        show("market", true);
        View ad = show("market", false);

        assertNotNull(((ImageView) ad.findViewById(R.id.ad_poster)).getDrawable());
        assertEquals(R.drawable.ad_play, shadowOf(((ImageView) ad.findViewById(R.id.ad_play_store)).getDrawable())
                .getCreatedFromResId());
        assertEquals(View.GONE, ad.findViewById(R.id.ad_edit).getVisibility());
        assertEquals(2, adHistory().getInt(KEY + "_AD_SHOWN", 0));
        // The first show asked for no stats, so the only post is the second's.
        String stat = requests(1);
        assertTrue(stat, stat.startsWith("/PostHttpUrl dataset_id=RecommendedAds&table_id=RecommendedAds&body="));
        assertTrue(stat, stat.contains("\"event_type\":\"recommended_ad_shown\""));
        assertTrue(stat, stat.contains("\"host_pkg\":\"com.game.x\""));
        assertTrue(stat, stat.contains("\"impression_number\":2"));
    }

    @Test
    public void aSecondStartKeepsOneOverlayAndARestartWithNoIntentStops() {
        Robolectric.buildService(AdScreenService.class, adIntent("market", true)).create()
                .startCommand(0, 1).startCommand(0, 2);
        assertEquals(1, windows().size());

        AdScreenService restarted = Robolectric.buildService(AdScreenService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    @Test
    public void crossClosesTheAdAndKeepsItAwayForItsWindow() throws Exception {
        show("market", false).findViewById(R.id.ad_cross).performClick();

        assertTrue(windows().isEmpty());
        assertTrue(requests(2).contains("\"event_type\":\"recommended_ad_closed\""));
        assertNull(show("market", false));

        adHistory().edit().putLong(KEY + "_APP_TIMEOUT", 0).commit();
        assertNotNull(show("market", false));
    }

    @Test
    public void playOnAMarketAdAsksTheHostToOpenTheStore() throws Exception {
        show("market", false).findViewById(R.id.ad_play_store).performClick();

        assertTrue(windows().isEmpty());
        String all = requests(3);
        assertTrue(all, all.contains("\"event_type\":\"recommended_ad_clicked\""));
        assertTrue(all, all.contains("/launchplay+com.guest.two "));
    }

    @Test
    public void playOnAnApkAdStartsTheInstaller() {
        show("http://cdn/app.apk", false).findViewById(R.id.ad_play_store).performClick();

        Intent install = shadowOf(app).getNextStartedService();
        assertEquals(AdInstallService.class.getName(), install.getComponent().getClassName());
        assertEquals("http://cdn/app.apk", ((CdnAd) install.getParcelableExtra("cdnApp")).getActionIntent());
    }

    @Test
    public void playOnAnIntentUriOpensTheStorePageElseItsServiceElseItsActivity() {
        String uri = "intent:#Intent!action=com.guest.OPEN!package=com.guest.two!end";
        show(uri, false).findViewById(R.id.ad_play_store).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("market://details?id=com.guest.two", store.getDataString());

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        ComponentName service = new ComponentName("com.guest.two", "com.guest.two.OpenService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter("com.guest.OPEN"));
        adHistory().edit().clear().commit();
        show("intent:#Intent!action=com.guest.OPEN!end", false).findViewById(R.id.ad_play_store).performClick();
        assertEquals(service, shadowOf(app).getNextStartedService().getComponent());

        ComponentName activity = new ComponentName("com.guest.two", "com.guest.two.Open");
        packages.addActivityIfNotPresent(activity);
        packages.addIntentFilterForActivity(activity, new IntentFilter("com.guest.OPEN"));
        adHistory().edit().clear().commit();
        show(uri, false).findViewById(R.id.ad_play_store).performClick();
        assertEquals(activity, shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void editOnAKeymappingAdStartsTheKeyMapper() throws Exception {
        View ad = show("keymapping", false);
        assertEquals(View.GONE, ad.findViewById(R.id.ad_play_store).getVisibility());

        ad.findViewById(R.id.ad_edit).performClick();

        Intent keyMapper = shadowOf(app).getNextStartedService();
        assertTrue(keyMapper.getAction().endsWith("_KEYMAPPER"));
        assertEquals("com.mirino.keymappingtool", keyMapper.getPackage());
        assertTrue(requests(2).contains("\"event_type\":\"recommended_ad_edit\""));
    }
}
