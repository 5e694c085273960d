package com.mirino.appguidance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirino.appguidance.services.AdScreenIntentService;
import com.mirino.appguidance.services.AdScreenService;
import com.mirino.appguidance.services.AppSettingsService;
import com.mirino.appguidance.util.Utils;
import com.google.common.base.Strings;
import com.pixplicity.easyprefs.library.Prefs;

/**
 * Handles an app-launch broadcast that names the launched package in the "pkg" extra, and may
 * start the ad screen for it.
 */
public class AppLaunchReceiver extends BroadcastReceiver {

    public static final String TAG = GuidanceScreen.TAG + "." + AppLaunchReceiver.class.getSimpleName();

    //Package of the last handled launch, used to skip repeated broadcasts for the same app
    private static String mPreviousPackageName = "";

    @Override
    public void onReceive(final Context context, Intent intent) {

        //If this broadcast is sent from our own app, don't do anything
        // Broadcasts whose "source" extra is this app's own package are ignored.
        if (!Strings.isNullOrEmpty(intent.getStringExtra("source")) && intent.getStringExtra("source").equals("com.mirino.appguidance")) {
            return;
        }

        final String currentPackage = intent.getStringExtra("pkg");

        if(Strings.isNullOrEmpty(currentPackage)){
            return;
        }

        Intent intentAdScreenService = new Intent(context, AdScreenService.class);
        // Any running ad screen is stopped before the repeat check, so it closes even when the
        // same app is launched again.
        context.stopService(intentAdScreenService);

        // The last package is static, so it survives across receiver instances while the process
        // lives. Two launches of one app in a row are handled only once.
        if(!Strings.isNullOrEmpty(mPreviousPackageName) && mPreviousPackageName.equals(currentPackage)){
            Utils.logForTest(TAG,"same as previous package, returning "+mPreviousPackageName);
            return;
        }
        //Save the previous package for next call of onReceive
        mPreviousPackageName = currentPackage;

        //Init the preferences
        new Prefs.Builder()
                .setContext(context)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName("com.mirino.appguidance")
                .setUseDefaultSharedPreference(true)
                .build();

        //Refresh the app settings when the recommended db should be downloaded
        if (Utils.getsInstance().shouldDownloadShowRecommendedDb()) {
            Intent appSettingsServiceIntent = new Intent(context, AppSettingsService.class);
            context.startService(appSettingsServiceIntent);
        }

        if(Utils.getsInstance().adExists(context, currentPackage, true, false)){
            Intent adScreenIntentServiceIntent = new Intent(context, AdScreenIntentService.class);
            adScreenIntentServiceIntent.putExtra("packageName",currentPackage);
            adScreenIntentServiceIntent.putExtra("force_launch", true);
            context.startService(adScreenIntentServiceIntent);
            Utils.logForTest(TAG, "Not showing guidance for ad recommended ad exists for this app.");
        }

    }
}
