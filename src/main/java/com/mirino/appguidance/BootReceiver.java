package com.mirino.appguidance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mirino.appguidance.services.AppSettingsService;

import java.util.Map;

/**
 * Receiver that gets processed when boot completed event happens
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = "com.mirino.appguidance." + BootReceiver.class.getSimpleName();

    private Context mContext;
    private Map<String, String> userData;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;

        // On boot the settings service always gets "force_download". The launch path starts it
        // only when Utils reports a download is due.
        Intent appSettingsServiceIntent = new Intent(context, AppSettingsService.class);
        appSettingsServiceIntent.putExtra("force_download", true);
        context.startService(appSettingsServiceIntent);

    }
}
