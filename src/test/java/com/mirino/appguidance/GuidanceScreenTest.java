package com.mirino.appguidance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

public class GuidanceScreenTest extends HostTestBase {

    private ServiceController<GuidanceScreen> guidance;
    private int startId;

    @Before
    public void appPlayer() {
        ShadowSystemProperties.override("bst.config.mode", "appplayer");
    }

    private void send(String event, String pkg, String controller) {
        Intent intent = new Intent(app, GuidanceScreen.class).putExtra("event", event).putExtra("pkg", pkg);
        if (controller != null) {
            intent.putExtra("controller", controller);
        }
        if (guidance == null) {
            guidance = create(GuidanceScreen.class, intent);
        }
        guidance.withIntent(intent).startCommand(0, ++startId);
    }

    /** The overlay the user sees, or null when none is visible. */
    private ViewGroup shown() {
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
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void keyboardGuidanceShowsOneRowPerKeyWithMergedTexts() throws IOException {
        ShadowSystemProperties.override("persist.sys.language", "fr");
        ShadowSystemProperties.override("persist.sys.country", "FR");
        installApp("com.game.keys", "Space Game");
        write(externalFile("windows/InputMapper/com.game.keys.cfg"), "# HELP_TEXT=Use the keys\n"
                + "# PINCH_TO_ZOOM\n# ENABLE_SHOOTING_MODE\n[Keys]\nLeft=Go left\nW=MoveUp\nSpace=Fire\n"
                + "LeftClick=Shoot\n[Guidance]\nSpace=Jump high\n[Strings]\nMoveUp=Walk\n[Strings.fr_FR]\nMoveUp=Avancer\n");

        send("app_launch", "com.game.keys", null);

        ViewGroup overlay = shown();
        assertEquals("Space Game controls: Use the keys", text(overlay, R.id.appName));
        LinearLayout rows = overlay.findViewById(R.id.keyboardMapping);
        String[] values = {"Go left", "Avancer", "Jump high", "Zoom in", "Zoom out"};
        assertEquals(values.length, rows.getChildCount());
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], text(rows.getChildAt(i), R.id.value));
            assertNotNull(((ImageView) rows.getChildAt(i).findViewById(R.id.key)).getDrawable());
        }
        assertEquals(R.drawable.left, shadowOf(((ImageView) rows.getChildAt(0).findViewById(R.id.key))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.shooting_mode_note).getVisibility());
    }

    @Test
    public void gamepadGuidanceLabelsTheButtonLinesAndSkipsDontShowKeys() throws IOException {
        ShadowSystemProperties.override("bst.config.hardkeyboard", "0");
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
        assertEquals(View.GONE, overlay.findViewById(R.id.tiltAnimationImage).getVisibility());
    }

    @Test
    public void airmouseTiltLineIsAnimated() throws IOException {
        ShadowSystemProperties.override("bst.config.hardkeyboard", "0");
        write(externalFile("windows/InputMapper/com.game.air.cfg"), "[GamePad]\nA=Jump\nTilt=Steer\n");

        send("app_launch", "com.game.air", "airmouse");

        ViewGroup overlay = shown();
        assertEquals("Steer", text(overlay, R.id.airmouse_text_tilt));
        assertNotNull(overlay.findViewById(R.id.tiltAnimationImage).getAnimation());
    }
}
