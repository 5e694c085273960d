/*
 * Shows a full-width ad overlay above other apps and handles the user's response to it.
 * onStartCommand validates the ad, poster, host and button extras and applies a per-host, per-ad
 * display window kept in the shared preferences file. addView then inflates and attaches the
 * overlay, and an impression is counted and reported only when the overlay is attached. Each of
 * the three buttons reports an event, marks the ad as clicked, removes the overlay and stops the
 * service. Stats are sent asynchronously through Retrofit unless disabled for that start.
 */
package com.mirino.appguidance.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mirino.api.SystemPropertiesProxy;
import com.mirino.api.util;
import com.mirino.appguidance.R;
import com.mirino.appguidance.model.CdnAd;
import com.mirino.appguidance.model.Event;
import com.mirino.appguidance.retrofit.AdStatsReporterClient;
import com.mirino.appguidance.retrofit.AdStatsReporterServiceGenerator;
import com.mirino.appguidance.util.Constants;
import com.mirino.appguidance.util.Utils;
import com.google.common.base.Strings;

import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdScreenService extends Service {

    private static final String TAG = "com.mirino.utils" + AdScreenService.class.getSimpleName();
    private WindowManager mWindowManager;
    /**
     * The inflated overlay, reused across starts. Null means nothing is inflated; removeAdScreen
     * resets it so that the next addView inflates a new view.
     */
    private View mView;
    private Context mContext = null;
    private String actionButtonImageSourcePath;
    private String hostPackageName;
    private String posterPath;
    private boolean doNotSendStats;
    /**
     * These fields hold the latest start's values. The click listeners read them at click time, so
     * a later start changes which ad and host the buttons act on.
     */
    private CdnAd cdnAd;

    /**
     * Rebuilt on each start that passes validation, then passed to WindowManager.addView.
     */
    private WindowManager.LayoutParams mLayoutParams;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings a null intent, which stops the service like a missing bundle.
        Bundle bundle = intent == null ? null : intent.getExtras();

        if (bundle == null) {
            Log.i(TAG, "bundle is null, stopping AdScreenService");
            stopSelf();
        } else{
            CdnAd cdnAd = bundle.getParcelable("cdnApp");

            // Each missing required extra is logged and stops the service before any preference or
            // overlay is changed.
            if (cdnAd == null) {
                Log.i(TAG, "cdnAd is null, stopping AdScreenService");
                stopSelf();
            }
            else {
                this.cdnAd = cdnAd;
                String posterPath = bundle.getString("posterPath");
                if (Strings.isNullOrEmpty(posterPath)) {
                    Log.i(TAG, "posterPath is null, stopping AdScreenService");
                    stopSelf();
                }
                else {
                    this.posterPath = posterPath;
                    String hostPkg = bundle.getString("hostPackage");
                    if (Strings.isNullOrEmpty(hostPkg)) {
                        Log.i(TAG, "hostPkg is null, stopping AdScreenService");
                        stopSelf();
                    }
                    else {
                        hostPackageName = hostPkg;

                        String actionButtonImageSourcePath = bundle.getString("playButtonPath");

                        // A button image path is required only for custom buttons. The literal
                        // values "play" and "null" use the built-in drawable or hide the button
                        // instead.
                        if (!cdnAd.getActionButtonUrl().equals("play") &&
                                !cdnAd.getActionButtonUrl().equals("null") &&
                                Strings.isNullOrEmpty(actionButtonImageSourcePath)) {
                            Log.i(TAG, "actionButtonImageSourcePath is null, stopping AdScreenService");
                            stopSelf();
                        } else {

                            this.actionButtonImageSourcePath = actionButtonImageSourcePath;

                            doNotSendStats = bundle.getBoolean("do_not_send_stats", false);

                            mContext = getApplicationContext();
                            // The listeners' addView path uses this field, while removeAdScreen
                            // fetches its own window manager.
                            mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

                            if (mWindowManager == null) {
                                Log.e(TAG, "WindowManager is null, returning from service");
                            } else{
                                // MATCH_PARENT width with WRAP_CONTENT height gives a full-width
                                // band. FLAG_NOT_FOCUSABLE leaves key input with the app below,
                                // and FLAG_NOT_TOUCH_MODAL lets touches outside the band reach it.
                                mLayoutParams = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                                    PixelFormat.TRANSLUCENT);
                                mLayoutParams.gravity = Gravity.CENTER;

                                SharedPreferences sharedPrefrences = getSharedPreferences(AdScreenIntentService.SHARED_PREF_FILE, Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPrefrences.edit();

                                // Keys combine the host package and guest package, so each host
                                // and ad pair has its own first-run flag, timeout and clicked
                                // flag. The first run opens a display window of getFrequency()
                                // hours from now.
                                if (sharedPrefrences.getBoolean(hostPkg + "_"+cdnAd.getGuestPackageName() + "_FIRST_RUN", true)) {
                                    editor.putBoolean(hostPkg + "_"+cdnAd.getGuestPackageName() + "_FIRST_RUN", false);
                                    long currentTimestamp =Calendar.getInstance().getTimeInMillis();
                                    long timeout = currentTimestamp + TimeUnit.HOURS.toMillis(cdnAd.getFrequency());
                                    editor.putLong(hostPkg+ "_"+cdnAd.getGuestPackageName() +  "_APP_TIMEOUT", timeout);
                                    editor.putBoolean(hostPkg + "_" + cdnAd.getGuestPackageName() + "_AD_CLICKED", false);
                                    editor.commit();
                                } else {
                                    long timeout = sharedPrefrences.getLong(hostPkg+ "_"+cdnAd.getGuestPackageName() +  "_APP_TIMEOUT", 0);
                                    boolean isAdClicked = sharedPrefrences.getBoolean(hostPkg + "_" + cdnAd.getGuestPackageName() + "_AD_CLICKED", false);
                                    long currentTimestamp = Calendar.getInstance().getTimeInMillis();
                                    // Example with frequency 24: showing at T sets the timeout to
                                    // T+24h, and a click at T+1h sets the clicked flag. A start at
                                    // T+5h is inside the window and clicked, so it returns. A
                                    // start at T+25h is past the timeout, so the window moves to
                                    // T+49h, the flag clears and the ad shows.
                                    if (currentTimestamp > timeout) {
                                        long nextTimeOut = currentTimestamp + TimeUnit.HOURS.toMillis(cdnAd.getFrequency());
                                        editor.putLong(hostPkg + "_"+cdnAd.getGuestPackageName() +  "_APP_TIMEOUT", nextTimeOut);
                                        editor.putBoolean(hostPkg + "_" + cdnAd.getGuestPackageName() + "_AD_CLICKED", false);
                                    } else if (isAdClicked){
                                        //If time is still left and ad is already clicked, dont show the ad again
                                        Log.i(TAG, "ad already clicked, returning");
                                        // Nothing was put in the editor on this branch, so
                                        // skipping commit loses no change. An unclicked ad inside
                                        // its window falls through and shows again on every start.
                                        return START_STICKY;
                                    }
                                    editor.commit();
                                }
                                Log.i(TAG, "calling adding view");
                                // The count is stored before sending so that the impression event
                                // carries it; the third showing for a host and ad reports
                                // impression number 3.
                                if (addView()) {
                                    logAdImpressionCount();
                                    Log.i(TAG, "sending impression stats");
                                    sendEvent(new Event(Constants.EventType.RECOMMENDED_AD_IMPRESSION));
                                }
                            }
                        }
                    }
                }
            }
        }
        return START_STICKY;
    }

    /**
     * Returns false when the poster can't be decoded and nothing is shown.
     */
    private boolean addView(){
        // Inflating with a null root leaves the view detached until WindowManager.addView attaches
        // it below.
        if(mView == null){
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = inflater.inflate(R.layout.retention_exp, null, false);
        }

        ImageView imageView_cross = (ImageView) mView.findViewById(R.id.ad_cross);
        ImageView imageView_poster = (ImageView) mView.findViewById(R.id.ad_poster);
        ImageView imageView_play = (ImageView) mView.findViewById(R.id.ad_play_store);
        ImageView imageView_edit = (ImageView) mView.findViewById(R.id.ad_edit);

        Bitmap posterBitmap = BitmapFactory.decodeFile(posterPath);

        if (posterBitmap == null) {
            Log.e(TAG, "Poster could not be encoded, returning from service");
            stopSelf();
            return false;
        }
        else {
            imageView_poster.setImageBitmap(posterBitmap);

            if (cdnAd.getActionButtonUrl().equals("play")) {
                imageView_play.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ad_play));
            } else if (cdnAd.getActionButtonUrl().equals("null")) {
                imageView_play.setVisibility(View.GONE);
            } else {
                // A custom button image that fails to decode falls back to the built-in drawable
                // rather than hiding the button.
                Bitmap buttonBitmap = BitmapFactory.decodeFile(actionButtonImageSourcePath);
                if (buttonBitmap == null) {
                    Log.e(TAG, "Button could not be decoded for " + cdnAd.getHostPackageName() + " with url"
                            + cdnAd.getActionButtonUrl());
                    imageView_play.setImageDrawable(mContext.getResources().getDrawable(R.drawable.ad_play));
                } else {
                    imageView_play.setImageBitmap(buttonBitmap);
                }
            }

            // For a key-mapping ad, the edit button replaces the action button, whatever the
            // branch above set.
            if (cdnAd.getActionIntent().equals("keymapping")) {
                imageView_play.setVisibility(View.GONE);
                imageView_edit.setVisibility(View.VISIBLE);
            } else {
                imageView_edit.setVisibility(View.GONE);
            }

            // Listeners are set on every call because the view may have been freshly inflated.
            imageView_play.setOnClickListener(onActionButtonClickListener);
            imageView_cross.setOnClickListener(onCrossClickListener);
            imageView_edit.setOnClickListener(onEditClickListener);

            Log.i(TAG, "Adding view");
            // A start while the overlay is shown adds it again, so the attached view is removed first.
            if (mView.getParent() != null) {
                mWindowManager.removeView(mView);
            }
            mWindowManager.addView(mView, mLayoutParams);
            return true;
        }
    }

    /**
     * Closing also sets the clicked flag, so a closed ad stays hidden until its display window
     * expires, the same as a clicked one.
     */
    View.OnClickListener onCrossClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "sending ad closed stats");
            sendEvent(new Event(Constants.EventType.RECOMMENDED_AD_CLOSED));
            saveAdClick();
            removeAdScreen();
            stopSelf();
        }
    };

    View.OnClickListener onActionButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i(TAG, "sending ad click stats");
            sendEvent(new Event(Constants.EventType.RECOMMENDED_AD_CLICKED));
            // The event and the flag read cdnAd and hostPackageName before the overlay goes. The
            // launch path then depends on the action intent being exactly "market".
            saveAdClick();
            removeAdScreen();
            if(cdnAd.getActionIntent().equals("market")){
                Log.i(TAG, "Launching market");
                launchMarket(cdnAd.getGuestPackageName());
            } else {
                launchApp();
            }
            stopSelf();
        }
    };

    View.OnClickListener onEditClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendEvent(new Event(Constants.EventType.RECOMMENDED_AD_EDIT));
            saveAdClick();
            removeAdScreen();

            // Starts the key mapping tool's service by a fixed action limited to its package; the
            // edit button is visible only for key-mapping ads.
            Intent i = new Intent();
            i.setAction("com.mirino.keymappingtool.BLUESTACKS_KEYMAPPER");
            i.setPackage("com.mirino.keymappingtool");
            startService(i);
            stopSelf();
        }
    };

    /**
     * Picks how to act on the ad's action intent. A value ending in .apk, or containing the app
     * store host named here, goes to AdInstallService. Anything else is parsed as an intent URI
     * and sent to the first matching activity, else to the first matching service, else to the
     * store page of the intent's package.
     */
    private void launchApp() {
        if (!Strings.isNullOrEmpty(cdnAd.getActionIntent())) {
            if (cdnAd.getActionIntent().endsWith(".apk") ||
                    cdnAd.getActionIntent().contains("appstore.example")) {
                downloadAndInstallApk();
            } else {
                PackageManager pm = getPackageManager();
                if (pm == null) {
                    Utils.logForTest(TAG, "Package manager is null, returning");
                    return;
                }
                // The action intent uses '!' where the intent: scheme needs ';'. Replacing it
                // gives parseUri its separators; intent:#Intent!action=X!end becomes
                // intent:#Intent;action=X;end.
                String actionIntent = cdnAd.getActionIntent().replace('!', ';');
                Intent intent;
                try {
                    intent = Intent.parseUri(actionIntent, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return;
                }
                List<ResolveInfo> otherActivities = pm.queryIntentActivities(intent, 0);
                if (otherActivities != null && otherActivities.size() > 0) {
                    Utils.logForTest(TAG, "activity found for intent action");
                    // A parsed intent with no action gets ACTION_VIEW.
                    if (Strings.isNullOrEmpty(intent.getAction()))
                        intent.setAction(Intent.ACTION_VIEW);
                    // NEW_TASK is required to start an activity from a service context. Paired
                    // with it, MULTIPLE_TASK opens a new task even if one already exists.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    // Pinning the component to the first match avoids a chooser when several
                    // activities resolve.
                    ComponentName cn = new ComponentName(otherActivities.get(0).activityInfo.packageName,
                            otherActivities.get(0).activityInfo.name);
                    intent.setComponent(cn);
                    startActivity(intent);
                } else {
                    List<ResolveInfo> services = pm.queryIntentServices(intent, 0);
                    if (services != null && services.size() > 0) {
                        Utils.logForTest(TAG, "service found for intent action");
                        intent.setComponent(new ComponentName(services.get(0).serviceInfo.packageName, services.get(0).serviceInfo.name));
                        startService(intent);
                    } else {
                        // No activity or service matched, so the user is sent to the store listing
                        // for the package named in the parsed intent.
                        Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                        marketIntent.setPackage("com.android.vending");
                        marketIntent.setData(Uri.parse("market://details?id=" + intent.getPackage()));
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        marketIntent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        startActivity(marketIntent);
                    }
                }
            }
        }
    }

    /**
     * Increments the host and ad _AD_SHOWN counter, which starts from 0. sendEvent reads the same
     * key as the impression number.
     */
    private void logAdImpressionCount() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(AdScreenIntentService.SHARED_PREF_FILE, Context.MODE_PRIVATE);
        int spPackageNameOccurance = sharedPreferences.getInt(hostPackageName + "_"+cdnAd.getGuestPackageName() + "_AD_SHOWN", 0);
        spPackageNameOccurance = spPackageNameOccurance + 1;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(hostPackageName+ "_"+cdnAd.getGuestPackageName() + "_AD_SHOWN", spPackageNameOccurance);
        editor.commit();
    }

    /**
     * Sets the flag that onStartCommand checks to skip this ad for this host until its timeout
     * passes.
     */
    private void saveAdClick() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(AdScreenIntentService.SHARED_PREF_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(hostPackageName + "_"+cdnAd.getGuestPackageName() + "_AD_CLICKED", true);
        editor.commit();
    }

    /**
     * After the first call mView is null, so the click handlers and onDestroy can both call this
     * method. removeView throws when the view is not attached, and the catch only logs that.
     */
    private void removeAdScreen(){
        Log.i(TAG, "removing view");
        if (mView != null) {
            try {
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                wm.removeView(mView);
            } catch (Exception e) {
                Log.e(TAG, "Error when trying to remove view " + e);
            }
            mView = null;
        }
    }

    /**
     * Asks a local HTTP endpoint to open the store page for the package, using a port read from a
     * system property with 9999 as the default. The request runs on its own thread because Android
     * forbids network calls on the main thread, and any error is only logged.
     */
    private void launchMarket(final String packageName) {
        String bstAndroidPort = SystemPropertiesProxy.get(mContext, "bst.config.bstandroidport", "9999");
        final String marketUrl = "http://127.0.0.1"
                + ":" + bstAndroidPort + "/launchplay";
        (new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    util.getResponse(marketUrl + "+" + packageName);
                } catch (Exception e) {
                    Log.e(TAG, "Error in sending launchplay request " + e);
                    e.printStackTrace();
                }
            }
        })).start();

    }

    /**
     * Removing the overlay here keeps it from staying on screen after the service ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeAdScreen();
        Log.d(TAG, "Service destroyed");
    }

    /**
     * The cast selects the Parcelable putExtra overload. AdInstallService reads the ad back from
     * the same "cdnApp" key.
     */
    private void downloadAndInstallApk() {
        Intent intent = new Intent(getApplicationContext(), AdInstallService.class);
        intent.putExtra("cdnApp", (Parcelable) cdnAd);
        getApplicationContext().startService(intent);
    }

    /**
     * Does nothing when stats are disabled for this start. Otherwise it fills the event with the
     * ad, the host and the current _AD_SHOWN count, then posts it with enqueue. enqueue returns at
     * once and reports the outcome to a callback that only logs it.
     */
    private synchronized void sendEvent(Event event) {

        if (!doNotSendStats)
        {
            SharedPreferences sharedPreferences = getSharedPreferences(AdScreenIntentService.SHARED_PREF_FILE, Context.MODE_PRIVATE);
            int impressionCount = sharedPreferences.getInt(hostPackageName + "_" + cdnAd.getGuestPackageName() + "_AD_SHOWN", 0);
            event.setCdnAdValue(cdnAd);
            event.setHostPkgValue(hostPackageName);
            event.setImpressionNumber(impressionCount);
            AdStatsReporterClient adStatsReporterClient = AdStatsReporterServiceGenerator.getInstance(getApplicationContext()).
                    createService(AdStatsReporterClient.class);
            Call<ResponseBody> call = adStatsReporterClient.reportEvent("RecommendedAds",
                    "RecommendedAds", event.flattenEvent(mContext), "https://stats-cloud.example/bigquery/uploadtobigquery");
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    Log.d(TAG, "response Status= " + response.isSuccessful());
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.d(TAG, "response fail");
                }

            });
            call.request();
        }
    }
}
