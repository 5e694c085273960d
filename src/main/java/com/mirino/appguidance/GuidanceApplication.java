package com.mirino.appguidance;

import android.app.Application;

import com.mirino.api.SystemPropertiesProxy;

/**
 * Application class.
 * Capture the DebugMode value while Application creation.
 */
public class GuidanceApplication extends Application {
    public static boolean isDebugModeOn=false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Read once at startup, so later changes to the property go unseen.
        isDebugModeOn = SystemPropertiesProxy.getBoolean(getApplicationContext(),"bst.debug.appguidance",false);
    }
}
