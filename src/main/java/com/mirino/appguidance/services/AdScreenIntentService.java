/*
 * Decides which ad, if any, to show over a host app. It takes the host's package name and two
 * flags from the intent. When the shared static ad list is empty, it fills it from two database
 * files. When ads exist, it stops any running AdScreenService and hands the host, the flags and a
 * fresh AdScreenService intent to Utils.checkAdExists.
 */
package com.mirino.appguidance.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.mirino.appguidance.GuidanceScreen;
import com.mirino.appguidance.model.CdnAd;
import com.mirino.appguidance.util.Utils;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.List;

public class AdScreenIntentService extends IntentService {

    private static final String TAG = GuidanceScreen.TAG + AdScreenIntentService.class.getSimpleName();
    /**
     * Static and public, so the list outlives a single run and is shared across instances. It is
     * rebuilt only when null or empty, so an empty result makes the next intent read both files
     * again.
     */
    public static List<CdnAd> cdnAds = null;
    private String hostPackageName;
    private boolean forceLaunch;
    private boolean doNotSendStats;
    private Context mContext;
    /**
     * AdScreenService also uses this preferences file for its per-host, per-ad keys.
     */
    public static final String SHARED_PREF_FILE = "homeSharedPref";

    public AdScreenIntentService() {
        super("AdScreenIntentService");
    }

    public AdScreenIntentService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Safe to keep here because onCreate runs before any onHandleIntent call, and
        // onHandleIntent uses this context.
        mContext = getApplicationContext();
        Utils.getsInstance().loadGenericDbList(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        Bundle bundle = intent.getExtras();

        if (bundle == null) {
            stopSelf();
        }
        else {
            // This local shadows the field. The field is set only after the name passes the empty
            // check.
            String hostPackageName = bundle.getString("packageName");

            if (Strings.isNullOrEmpty(hostPackageName)) {
                stopSelf();
            }
            else {
                this.hostPackageName = hostPackageName;
                forceLaunch = bundle.getBoolean("force_launch", false);
                doNotSendStats = bundle.getBoolean("do_not_send_stats", false);
                if (cdnAds == null || cdnAds.size() == 0) {
                    cdnAds = new ArrayList<>();
                    //Read the downloaded db files and populate the ad list
                    Utils.getsInstance().readDatabaseFile(mContext, ".showrecommendedad.db");
                    Utils.getsInstance().readDatabaseFile(mContext, ".showrecommendedad_user.db");
                }
                if (cdnAds != null && cdnAds.size() != 0) {
                    Intent adScreenService = new Intent(mContext, AdScreenService.class);
                    // The running overlay service is stopped before checkAdExists receives the
                    // same intent.
                    stopService(adScreenService);

                    Utils.getsInstance().checkAdExists(getApplicationContext(), hostPackageName, false, adScreenService, forceLaunch, doNotSendStats);

                } else {
                    Log.i(TAG, "CdnAds from db size is null/0, returning ----> " + cdnAds);
                    stopSelf();
                }
            }
        }
    }
}
