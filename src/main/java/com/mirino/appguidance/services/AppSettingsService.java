/*
 * Fetches the two recommended-ad list files into the app's files dir when the start intent forces
 * it or Utils reports a download is due, running the work on the shared SerialExecutor. After both
 * attempts it stores the download time in Prefs and clears AdScreenIntentService.cdnAds, so the
 * next ad check loads the lists again. Each start stops the service with its own start id once its
 * work is done.
 */
package com.mirino.appguidance.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.mirino.appguidance.GuidanceScreen;
import com.mirino.appguidance.retrofit.AppSettingsApiClient;
import com.mirino.appguidance.retrofit.AppSettingsServiceGenerator;
import com.mirino.appguidance.util.Constants;
import com.mirino.appguidance.util.SerialExecutor;
import com.mirino.appguidance.util.Utils;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.io.IOException;

import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import retrofit2.Response;

/**
 * Downloads the recommended-ad lists into the files dir, once a day or when forced.
 */
public class AppSettingsService extends Service {

    /**
     * Prefixed with the guidance tag so these log lines share one filter.
     */
    private static final String TAG = GuidanceScreen.TAG + AppSettingsService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is refused.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        //Init the preferences
        new Prefs.Builder()
                .setContext(this)
                .setMode(Context.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        // Prefs is built first because the download-time key written below lives in the default
        // shared preferences, where the tests read it and set it to skip a download.
        if (intent.getBooleanExtra(Constants.KEY_FORCE_DOWNLOAD, false)
                || Utils.getsInstance().shouldDownloadShowRecommendedDb()) {
            // Serial, so two starts never write the files at once, and off the main thread.
            SerialExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    downloadShowRecommendedDb();
                    // stopSelf with this start's id stops nothing if a newer start has arrived;
                    // that start stops the service when its own task ends.
                    stopSelf(startId);
                }
            });
        } else {
            // No download is due, so this start ends at once.
            stopSelf(startId);
        }
        // The system does not restart the service after it is killed; the next broadcast starts it
        // again.
        return START_NOT_STICKY;
    }

    /**
     * A successful body replaces the file where Utils.readDatabaseFile reads it; a failed answer
     * leaves the old one.
     */
    private void downloadShowRecommendedDb() {
        AppSettingsApiClient client = AppSettingsServiceGenerator.getInstance(getApplicationContext())
                .createService(AppSettingsApiClient.class);
        // The base list comes first, then the user list; each has its own try, so a failure on one
        // still lets the other be fetched.
        for (String fileName : new String[]{Constants.SHOW_RECOMMENDED_AD_FILE,
                Constants.SHOW_RECOMMENDED_AD_FILE_USER}) {
            try {
                Response<ResponseBody> response = client.responseForCall(fileName).execute();
                if (response.isSuccessful()) {
                    // The file is replaced only after a success; on an error status or IOException
                    // the old file stays readable.
                    BufferedSink output = Okio.buffer(Okio.sink(new File(getFilesDir(), fileName)));
                    output.writeAll(response.body().source());
                    output.close();
                } else {
                    Log.e(TAG, "Unexpected response " + response.code() + " for " + fileName);
                }
            } catch (IOException e) {
                Log.e(TAG, "ioexception for " + fileName + ": " + e);
            }
        }
        // The time is stored even when both requests fail, so without the force extra the next
        // attempt waits for the interval again.
        Prefs.putLong(Constants.KEY_SHOW_RECOMMENDED_AD_DOWNLOAD_TIME, System.currentTimeMillis());
        // The next ad check reads the new lists.
        AdScreenIntentService.cdnAds = null;
    }
}
