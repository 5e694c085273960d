/*
 * Drives the GuidanceScreen service with intents carrying an event, a package and optionally a
 * controller, then inspects the overlay windows it adds, the preferences it writes and the
 * services and broadcasts it sends. Tests run in appplayer mode unless they override
 * bst.config.mode, and InputMapper cfg files written to external storage supply the key and
 * gamepad texts. One ServiceController is reused for all sends in a test, each with a new start
 * id, so state from earlier events carries into later ones.
 */
package com.mirino.appguidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mirino.appguidance.services.AdScreenIntentService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

public class GuidanceScreenTest extends HostTestBase {

    /**
     * Created on the first send and reused; tests that need a fresh service destroy it and set it
     * to null.
     */
    private ServiceController<GuidanceScreen> guidance;
    /**
     * Increased before each start so every start command gets a new id.
     */
    private int startId;

    @Before
    public void appPlayer() {
        // The base setting for every test; gamepopEventWithoutAControllerShowsNothing overrides
        // it.
        ShadowSystemProperties.override("bst.config.mode", "appplayer");
    }

    private void send(String event, String pkg, String controller) {
        Intent intent = new Intent(app, GuidanceScreen.class).putExtra("event", event).putExtra("pkg", pkg);
        if (controller != null) {
            intent.putExtra("controller", controller);
        }
        if (guidance == null) {
            // HostTestBase.create gives the service a context whose outer context is the service,
            // as on a device.
            guidance = create(GuidanceScreen.class, intent);
        }
        // withIntent replaces the controller's intent, so each event reaches onStartCommand with
        // its own extras.
        guidance.withIntent(intent).startCommand(0, ++startId);
    }

    /** The overlay the user sees, or null when none is visible. */
    private ViewGroup shown() {
        // Hidden overlays stay added to the window manager, so the first visible view is the one
        // on screen.
        for (View view : windows()) {
            if (view.getVisibility() == View.VISIBLE) {
                return (ViewGroup) view;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void installApp(String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // The label is given as nonLocalizedLabel, which becomes the app name in the overlay
        // title.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void keyboardGuidanceShowsOneRowPerKeyWithMergedTexts() throws IOException {
        ShadowSystemProperties.override("persist.sys.language", "fr");
        ShadowSystemProperties.override("persist.sys.country", "FR");
        installApp("com.game.keys", "Space Game");
        // Worked example: Left shows "Go left"; W=MoveUp resolves through [Strings.fr_FR] to
        // "Avancer" because the language is fr and the country FR; Space is replaced by the
        // [Guidance] text "Jump high"; LeftClick gets no row; PINCH_TO_ZOOM adds "Zoom in" and
        // "Zoom out", five rows in all.
        write(externalFile("windows/InputMapper/com.game.keys.cfg"), "# HELP_TEXT=Use the keys\n"
                + "# PINCH_TO_ZOOM\n# ENABLE_SHOOTING_MODE\n[Keys]\nLeft=Go left\nW=MoveUp\nSpace=Fire\n"
                + "LeftClick=Shoot\n[Guidance]\nSpace=Jump high\n[Strings]\nMoveUp=Walk\n[Strings.fr_FR]\nMoveUp=Avancer\n");

        send("app_launch", "com.game.keys", null);

        ViewGroup overlay = shown();
        // HELP_TEXT is appended to the app label after "controls:".
        assertEquals("Space Game controls: Use the keys", text(overlay, R.id.appName));
        LinearLayout rows = overlay.findViewById(R.id.keyboardMapping);
        String[] values = {"Go left", "Avancer", "Jump high", "Zoom in", "Zoom out"};
        assertEquals(values.length, rows.getChildCount());
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], text(rows.getChildAt(i), R.id.value));
            assertNotNull(((ImageView) rows.getChildAt(i).findViewById(R.id.key)).getDrawable());
        }
        // The first row's key image is built from R.drawable.left.
        assertEquals(R.drawable.left, shadowOf(((ImageView) rows.getChildAt(0).findViewById(R.id.key))
                .getDrawable()).getCreatedFromResId());
        // The ENABLE_SHOOTING_MODE header line makes the shooting-mode note visible.
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.shooting_mode_note).getVisibility());
    }

    @Test
    public void gamepadGuidanceLabelsTheButtonLinesAndSkipsDontShowKeys() throws IOException {
        ShadowSystemProperties.override("bst.config.hardkeyboard", "0");
        // A=Jump goes through [Guidance] Jump=JumpAction and then [Strings] JumpAction=Leap,
        // giving "Leap"; B keeps "Fire"; X is named by DONT_SHOW, so its line is INVISIBLE, not
        // GONE.
        write(externalFile("windows/InputMapper/com.game.pad.cfg"), "# DONT_SHOW=X\n[GamePad]\nA=Jump\nB=Fire\n"
                + "X=Reload\n[Guidance]\nJump=JumpAction\n[Strings]\nJumpAction=Leap\n");

        send("app_launch", "com.game.pad", "xbox360");

        ViewGroup overlay = shown();
        assertEquals(R.drawable.xbox360_app, shadowOf(((ImageView) overlay.findViewById(R.id.controllerImage))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.xbox360_line_a).getVisibility());
        assertEquals("Leap", text(overlay, R.id.xbox360_text_a));
        assertEquals("Fire", text(overlay, R.id.xbox360_text_b));
        assertEquals(View.INVISIBLE, overlay.findViewById(R.id.xbox360_line_x).getVisibility());
        // Only the airmouse layout uses the tilt animation, so it is GONE for xbox360.
        assertEquals(View.GONE, overlay.findViewById(R.id.tiltAnimationImage).getVisibility());
    }

    @Test
    public void airmouseTiltLineIsAnimated() throws IOException {
        ShadowSystemProperties.override("bst.config.hardkeyboard", "0");
        write(externalFile("windows/InputMapper/com.game.air.cfg"), "[GamePad]\nA=Jump\nTilt=Steer\n");

        send("app_launch", "com.game.air", "airmouse");

        ViewGroup overlay = shown();
        // The Tilt entry fills the airmouse tilt line, and its image has an animation running.
        assertEquals("Steer", text(overlay, R.id.airmouse_text_tilt));
        assertNotNull(overlay.findViewById(R.id.tiltAnimationImage).getAnimation());
    }

    /**
     * A minimal cfg with one key, enough for the overlay to have something to show.
     */
    private static final String KEYS = "[Keys]\nW=Walk\n";

    private String dontShowPref(String pkg) {
        // The guidance writes "dontShow" or "show" here, under the package name, in the
        // guidancePref file.
        return app.getSharedPreferences("guidancePref", 0).getString(pkg, null);
    }

    /** The next started service of that component, package or action; the others are passed over. */
    private Intent nextService(String name) {
        // Started services are consumed while searching, so intents passed over are gone for later
        // calls.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (name.equals(intent.getAction()) || name.equals(intent.getPackage())
                    || (intent.getComponent() != null && name.equals(intent.getComponent().getClassName()))) {
                return intent;
            }
        }
        return null;
    }

    private List<Intent> broadcasts(String action) {
        // Idle first so broadcasts posted to the main looper have been sent.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> found = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    @Test
    public void dontShowStopsAppLaunchGuidanceButNotAnExplicitRequest() throws IOException {
        write(externalFile("windows/InputMapper/com.game.keys.cfg"), KEYS);
        send("app_launch", "com.game.keys", null);
        assertNotNull(shown());

        // The cross hides the overlay and stores dontShow for the package.
        shown().findViewById(R.id.crossView).performClick();
        assertNull(shown());
        assertEquals("dontShow", dontShowPref("com.game.keys"));

        // An app_launch then honours dontShow, while the explicit show_guidance_app_player request
        // shows the overlay anyway.
        send("app_launch", "com.game.keys", null);
        assertNull(shown());
        send("show_guidance_app_player", "com.game.keys", null);
        assertNotNull(shown());
    }

    @Test
    public void explicitRequestOpensTheKeyMapperWhenThereIsNoCfgOrNothingToShow() throws IOException {
        // Without a cfg, the explicit request goes to the key mapper package and the package is
        // marked dontShow.
        send("show_guidance_app_player", "com.game.nocfg", null);
        Intent keyMapper = nextService(guidance.get().ACTION_KEY_MAPPER);
        assertEquals("com.mirino.keymappingtool", keyMapper.getPackage());
        assertEquals("dontShow", dontShowPref("com.game.nocfg"));

        // A cfg whose Keys section is empty counts as nothing to show and is also sent to the key
        // mapper.
        write(externalFile("windows/InputMapper/com.game.blank.cfg"), "[Keys]\n");
        send("show_guidance_app_player", "com.game.blank", null);
        assertNotNull(nextService("com.mirino.keymappingtool"));
    }

    @Test
    public void excludedPackagesShowNothing() throws IOException {
        // DEFAULT and tv.gamepop.home are not even announced with an APP_LAUNCHED broadcast.
        send("app_launch", "DEFAULT", null);
        send("app_launch", "tv.gamepop.home", null);
        assertTrue(broadcasts("com.mirino.APP_LAUNCHED").isEmpty());

        for (String pkg : new String[]{"com.google.android.setupwizard", "com.android.vending",
                "com.mirino.appmart", "com.pop.store"}) {
            write(externalFile("windows/InputMapper/" + pkg + ".cfg"), KEYS);
            // Setup, store and market packages show nothing even on an explicit request with a cfg
            // present.
            send("show_guidance_app_player", pkg, null);
            assertNull(pkg, shown());
        }
        // None of those requests was sent to the key mapper.
        assertNull(nextService("com.mirino.keymappingtool"));
    }

    @Test
    public void oemTcDtGetsNoAppLaunchGuidance() throws IOException {
        // With oem TC_DT, app launches show no overlay.
        ShadowSystemProperties.override("bst.config.oem", "TC_DT");
        write(externalFile("windows/InputMapper/com.game.keys.cfg"), KEYS);
        send("app_launch", "com.game.keys", null);
        assertNull(shown());
    }

    @Test
    public void eachPackageIsBroadcastAndItsKeyMappingAskedForOnceADay() {
        send("app_launch", "com.game.one", null);
        // The second launch of the same package on the same day sends no second
        // DOWNLOAD_KEY_MAPPING broadcast.
        send("app_launch", "com.game.one", null);

        List<Intent> downloads = broadcasts("tv.gamepop.home.DOWNLOAD_KEY_MAPPING");
        assertEquals(1, downloads.size());
        assertEquals("com.game.one", downloads.get(0).getStringExtra("pkgName"));
        Intent launched = broadcasts("com.mirino.APP_LAUNCHED").get(0);
        assertEquals("com.game.one", launched.getStringExtra("pkg"));
        // The source extra is the guidance app's own package, which AppLaunchReceiver ignores.
        assertEquals("com.mirino.appguidance", launched.getStringExtra("source"));
    }

    @Test
    public void controllerEvents() throws IOException {
        // The cfg has both a GamePad and a Keys section, so a keyboard fallback exists once the
        // controller goes away.
        write(externalFile("windows/InputMapper/com.game.pad.cfg"), "[GamePad]\nA=Jump\n" + KEYS);

        send("controller_attach", "com.game.pad", "xbox360");
        ViewGroup screen = shown();
        // On attach the basic controller screen for appplayer is shown; closeGuidance hides it.
        assertEquals(R.drawable.xbox360_appplayer_init, shadowOf(((ImageView) screen
                .findViewById(R.id.basicControllerImage)).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.closeGuidance).performClick();
        assertNull(shown());

        // Pressed shows the guidance, released leaves it shown, and pressed again hides it.
        send("controller_guidance_pressed", "com.game.pad", "xbox360");
        assertEquals("Jump", text(shown(), R.id.xbox360_text_a));
        send("controller_guidance_released", "com.game.pad", "xbox360");
        assertNotNull(shown());
        send("controller_guidance_pressed", "com.game.pad", "xbox360");
        assertNull(shown());

        // Once the controller is gone, guidance falls back to the keyboard's rows.
        for (String reset : new String[]{"controller_detach", "controller_flush"}) {
            send("controller_attach", "com.game.pad", "xbox360");
            send(reset, "com.game.pad", "xbox360");
            send("controller_guidance_pressed", "com.game.pad", "xbox360");
            assertEquals(reset, View.VISIBLE, shown().findViewById(R.id.keyboardMapping).getVisibility());
            // The second press hides the keyboard overlay so the next round starts with nothing
            // shown.
            send("controller_guidance_pressed", "com.game.pad", "xbox360");
        }

        send("controller_attach", "com.game.pad", "phone");
        // A phone controller gets a toast instead of an overlay.
        assertEquals("Phone is connected. See phone for guidance.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anAdForTheNewPackageHidesGuidanceAndStartsAKeymappingAd() throws IOException {
        write(new File(app.getFilesDir(), ".showrecommendedad.db"),
                "com\\.game\\.ad;null;keymapping;http://posters/p.png;null;3;24\n");
        write(externalFile("windows/InputMapper/com.game.ad.cfg"), KEYS);
        // A first launch makes com.game.ad arrive as a change of package.
        send("app_launch", "com.game.first", null);

        send("app_launch", "com.game.ad", null);

        // An ad of type keymapping hides the guidance, stores dontShow and starts a forced ad
        // check for the package.
        assertNull(shown());
        assertEquals("dontShow", dontShowPref("com.game.ad"));
        Intent adCheck = nextService(AdScreenIntentService.class.getName());
        assertEquals("com.game.ad", adCheck.getStringExtra("packageName"));
        assertTrue(adCheck.getBooleanExtra("force_launch", false));
    }

    @Test
    public void oemFeatureBitsTurnTheOverlayOffOrSendRequestsToTheKeyMapper() throws IOException {
        write(externalFile("windows/InputMapper/com.game.keys.cfg"), KEYS);
        // With 0x400 in oemfeatures, no overlay window is added at all, not even a hidden one.
        ShadowSystemProperties.override("bst.config.oemfeatures", String.valueOf(0x400));
        send("app_launch", "com.game.keys", null);
        assertTrue(windows().isEmpty());
        // Destroyed and cleared so the next send creates a service that reads the new feature
        // bits.
        guidance.destroy();

        guidance = null;
        // Adding 0x4000 sends the explicit request to the key mapper instead of an overlay.
        ShadowSystemProperties.override("bst.config.oemfeatures", String.valueOf(0x400 | 0x4000));
        send("show_guidance_app_player", "com.game.keys", null);
        assertTrue(windows().isEmpty());
        assertNotNull(nextService("com.mirino.keymappingtool"));
        // A sticky restart brings no intent; an intent may bring no event.
        guidance.get().onStartCommand(null, 0, ++startId);
        guidance.get().onStartCommand(new Intent(), 0, ++startId);
        assertNull(nextService("com.mirino.keymappingtool"));
    }

    @Test
    public void gamepopEventWithoutAControllerShowsNothing() throws IOException {
        // With an empty mode, the cfg is read from InputMapper without the windows prefix; neither
        // an app launch nor an attach without a controller shows anything.
        ShadowSystemProperties.override("bst.config.mode", "");
        write(externalFile("InputMapper/com.game.keys.cfg"), KEYS);
        send("app_launch", "com.game.keys", null);
        send("controller_attach", "com.game.keys", null);
        assertNull(shown());
    }

    @Test
    public void overlayControls() throws IOException {
        write(externalFile("windows/InputMapper/com.game.keys.cfg"), KEYS);
        send("app_launch", "com.game.keys", null);
        ViewGroup overlay = shown();

        View cross = overlay.findViewById(R.id.crossView);
        // A hover from a mouse source on the cross starts an animation on it.
        MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_ENTER, 0, 0, 0);
        hover.setSource(InputDevice.SOURCE_MOUSE);
        cross.dispatchGenericMotionEvent(hover);
        assertNotNull(cross.getAnimation());

        CheckBox checkBox = findView(overlay, CheckBox.class);
        checkBox.performClick();
        assertEquals("dontShow", dontShowPref("com.game.keys"));
        // Unticking writes "show", not a removal of the key.
        checkBox.performClick();
        assertEquals("show", dontShowPref("com.game.keys"));

        // CheckBox is a Button subclass, so it is excluded to reach the real button, which starts
        // CreateMappingService for the package and hides the overlay.
        findView(overlay, Button.class, checkBox).performClick();
        Intent mapping = nextService("com.mirino.mappingmanager.CreateMappingService");
        assertEquals("com.game.keys", mapping.getStringExtra("pkgName"));
        assertNull(shown());
    }

    /** The first view of that class in the tree, other than those excluded. */
    private static <T extends View> T findView(ViewGroup root, Class<T> cls, View... excluded) {
        // Only direct children are searched, not nested groups.
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (cls.isInstance(child) && !Arrays.asList(excluded).contains(child)) {
                return cls.cast(child);
            }
        }
        return null;
    }
}
