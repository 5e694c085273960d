/*
 * Checks that GuidanceApplication.onCreate sets the static isDebugModeOn from the
 * bst.debug.appguidance property each time it runs, so the flag follows the property both ways.
 */
package com.mirino.appguidance;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

public class GuidanceApplicationTest extends HostTestBase {

    @Test
    public void startReadsTheDebugProperty() {
        ShadowSystemProperties.override("bst.debug.appguidance", "true");
        app.onCreate();
        assertTrue(GuidanceApplication.isDebugModeOn);

        ShadowSystemProperties.override("bst.debug.appguidance", "false");
        app.onCreate();
        assertFalse(GuidanceApplication.isDebugModeOn);
    }
}
