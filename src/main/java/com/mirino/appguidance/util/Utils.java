/*
 * Decides whether a recommended ad applies to a host package and, when asked, launches the ad
 * screen service with it. Ad rules are read line by line from two database files into the shared
 * list AdScreenIntentService.cdnAds; adExists and keymappingExists fill that list when it is null
 * or empty before checkAdExists or isKeymappingExists walk it. When an intent is passed, poster
 * and button images are downloaded into the cache, recorded in adScreen.db as type;url;path lines,
 * and reloaded into two URL-keyed maps whose paths go into the intent. It also reads device
 * properties and decides when the ad database is due for a fresh download.
 */
package com.mirino.appguidance.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;

import com.mirino.api.SystemPropertiesProxy;
import com.mirino.appguidance.GuidanceScreen;
import com.mirino.appguidance.model.CdnAd;
import com.mirino.appguidance.services.AdScreenIntentService;
import com.google.common.base.Strings;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;

public class Utils {

    private static final String TAG = GuidanceScreen.TAG + Utils.class.getSimpleName();
    /**
     * Poster URL to local file path, rebuilt only by loadGenericDbList; checkAdExists reads it to
     * attach KEY_POSTER_PATH.
     */
    private HashMap<String, String> adPosterData = new HashMap<>();
    private HashMap<String, String> playButtonData = new HashMap<>();

    private static Utils sInstance;

    private Utils() {
    }

    /**
     * Creates the instance on first call; later calls return that same object, so both maps are
     * shared by every caller.
     */
    public static Utils getsInstance() {
        if (sInstance == null) {
            sInstance = new Utils();
        }
        return sInstance;
    }

    /**
     * Returns the absolute path of the downloaded file, or null when the URL is null, empty or the
     * word "null" in any case, the response is not successful, or an IOException or
     * NullPointerException occurs.
     */
    public static String downloadFile(Context context, String downloadUrl) {
        String filePath = null;
        if (!Strings.isNullOrEmpty(downloadUrl) && !downloadUrl.toLowerCase().equals("null")) {
            try {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(downloadUrl)
                        .build();

                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        String fileId = context.getCacheDir().getName();
                        String posterFilePath = context.getExternalFilesDir(null) + fileId;
                        File posterFile = new File(posterFilePath);
                        posterFile.mkdirs();

                        // The cache file is named after the URL's hashCode, so downloading the
                        // same URL again overwrites the same file.
                        String filename = String.valueOf(downloadUrl.hashCode());
                        File file = new File(context.getCacheDir(), filename);
                        // writeAll drains the whole response body into the file;
                        // try-with-resources closes the sink even if writing fails, and then the
                        // IOException is logged and null returned.
                        try (BufferedSink output = Okio.buffer(Okio.sink(file))) {
                            output.writeAll(response.body().source());
                        }
                        filePath = file.getAbsolutePath();
                    } else {
                        Log.e(TAG, "Unexpected response " + response);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "ioexception for " + downloadUrl);
            } catch (NullPointerException e) {
                Log.e(TAG, "npe for " + downloadUrl);
            }
        }
        return filePath;
    }

    /**
     * Each of these three reads a system property and falls back to a fixed default when it is
     * unset.
     */
    public static String getGuid(Context c) {
        return SystemPropertiesProxy.get(c, "bst.config.guid", "bluestacks");
    }

    public static String getOEM(Context c) {
        // Lowercased so callers can compare the OEM value without caring about case.
        return SystemPropertiesProxy.get(c, "bst.config.oem", "bluestacks").toLowerCase();
    }

    public static String getProdVersion(Context c) {
        return SystemPropertiesProxy.get(c, "bst.config.version", "0.0.0.0000");
    }

    /**
     * Passes a null intent, so this only reports whether some ad would apply and never downloads
     * or starts anything.
     */
    public boolean adExists(Context context, String hostPackageName, boolean ignoreOccurrence, boolean forceLaunch) {
        if (AdScreenIntentService.cdnAds == null || AdScreenIntentService.cdnAds.size() == 0) {
            AdScreenIntentService.cdnAds = new ArrayList<>();
            getsInstance().readDatabaseFile(context, Constants.SHOW_RECOMMENDED_AD_FILE);
            getsInstance().readDatabaseFile(context, Constants.SHOW_RECOMMENDED_AD_FILE_USER);
        }
        return checkAdExists(context, hostPackageName, ignoreOccurrence, null, forceLaunch, false);
    }

    /**
     * Each line is parsed by CdnAd.build and unparseable lines are skipped. A line starting with
     * '~' removes every loaded ad whose host pattern text equals its own; any other line appends a
     * new ad. A missing file is ignored, so the list can stay empty. Synchronized on this
     * instance, so two loads through the same Utils object do not interleave.
     */
    public synchronized void readDatabaseFile(Context context, String filePath) {
        try (BufferedReader br = new BufferedReader(new FileReader(context.getFilesDir() + File.separator + filePath))) {
            String line;
            while ((line = br.readLine()) != null) {
                CdnAd tempCdnAd = CdnAd.build(line);
                if (tempCdnAd == null) {
                    continue;
                }
                if (line.startsWith("~")) {
                    for (int i = 0; i < AdScreenIntentService.cdnAds.size(); i++) {
                        // Compares the regex source strings, not whether the patterns match the
                        // same packages.
                        if (AdScreenIntentService.cdnAds.get(i).getHostPackageName().pattern().equals(tempCdnAd.getHostPackageName().pattern())) {
                            AdScreenIntentService.cdnAds.remove(i);
                            // Steps back because remove shifts the next element into index i;
                            // without it an adjacent duplicate would be skipped.
                            i--;
                        }
                    }
                } else {
                    AdScreenIntentService.cdnAds.add(tempCdnAd);
                }
            }
        } catch (FileNotFoundException e) {
            // its possible that it has not yet been downloaded
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean keymappingExists(Context context, String hostPackageName) {
        if (AdScreenIntentService.cdnAds == null || AdScreenIntentService.cdnAds.size() == 0) {
            AdScreenIntentService.cdnAds = new ArrayList<>();
            readDatabaseFile(context, Constants.SHOW_RECOMMENDED_AD_FILE);
            readDatabaseFile(context, Constants.SHOW_RECOMMENDED_AD_FILE_USER);
        }
        return isKeymappingExists(hostPackageName);
    }

    /**
     * Walks the ads in list order and the first one that is not skipped decides the result. An ad
     * is skipped when its guest package is installed or its show count already equals its total; a
     * keymapping ad whose .cfg file exists returns false at once. With a null intent a surviving
     * match only returns true; with an intent the ad is also shown first.
     */
    public boolean checkAdExists(Context context, String hostPackageName, boolean ignoreOccurrence, Intent showAdScreen, boolean forceLaunch, boolean doNotSendStats) {
        Log.d(TAG, "checkAdExists() called with: " +
                "context = [" + context + "], hostPackageName = [" + hostPackageName + "], ignoreOccurrence = [" + ignoreOccurrence + "], adScreenService = [" + showAdScreen + "], forceLaunch = [" + forceLaunch + "], doNotSendStats = [" + doNotSendStats + "]");
        for (final CdnAd cdnAd : AdScreenIntentService.cdnAds) {
            if (cdnAd.packageMatches(hostPackageName)) {
                Log.i(TAG, "Package matches " + hostPackageName);
                // The literal guest name "null" bypasses the install check, so such ads are never
                // skipped as installed.
                if (!cdnAd.getGuestPackageName().equals("null") && isPackageInstalled(context, cdnAd.getGuestPackageName())) {
                    Log.i(TAG, cdnAd.getGuestPackageName() + " already installed");
                    continue;
                }
                // For keymapping ads ignoreOccurrence has no effect: they always reach the
                // occurrence check unless the host's config file exists.
                if (cdnAd.getActionIntent().equals("keymapping")) {
                    File configFile = new File(Environment.getExternalStorageDirectory() + File.separator + "windows/InputMapper/UserFiles/" + hostPackageName + ".cfg");
                    if (configFile.exists()) {
                        return false;
                    }
                } else if (ignoreOccurrence) {
                    return true;
                }

                SharedPreferences sharedPreferences = context.getSharedPreferences("homeSharedPref", Context.MODE_PRIVATE);
                // Count key is host_guest_AD_SHOWN in homeSharedPref, default 0. Only an exact
                // match skips: with a total of 3, a count of 3 skips the ad while 2 lets it
                // through; forceLaunch ignores the count entirely.
                int spPackageNameOccurance = sharedPreferences.getInt(hostPackageName + "_" + cdnAd.getGuestPackageName() + "_" + "AD_SHOWN", 0);
                if (spPackageNameOccurance == cdnAd.getTotalOccurance() && !forceLaunch) {
                    Log.i(TAG, cdnAd.getGuestPackageName() + " total occurrence already occurred, skipping");
                    continue;
                } else if (showAdScreen != null) {
                    // Downloads any missing assets and reloads both maps before the lookups below,
                    // so freshly downloaded paths are found.
                    downloadAssests(context, cdnAd);

                    Log.i(TAG, "assests downloaded");

                    // CdnAd must implement Parcelable for this cast to succeed.
                    showAdScreen.putExtra(Constants.KEY_CDN_APP, (Parcelable) cdnAd);
                    if (adPosterData.containsKey(cdnAd.getPosterUrl())) {
                        showAdScreen.putExtra(Constants.KEY_POSTER_PATH, adPosterData.get(cdnAd.getPosterUrl()));
                    }
                    if (playButtonData.containsKey(cdnAd.getActionButtonUrl())) {
                        showAdScreen.putExtra(Constants.KEY_PLAY_PATH, playButtonData.get(cdnAd.getActionButtonUrl()));
                    }
                    showAdScreen.putExtra(Constants.KEY_HOST_PKG, hostPackageName);
                    showAdScreen.putExtra(Constants.KEY_DO_NOT_SEND_STATS, doNotSendStats);
                    context.startService(showAdScreen);
                    Log.i(TAG, "show screen service started");
                    Intent i = new Intent(context, AdScreenIntentService.class);
                    context.stopService(i);
                }
                // Reached for every non-skipped match, whether or not an intent was given.
                return true;
            }
        }
        return false;
    }

    /**
     * Any exception from getPackageInfo, such as NameNotFoundException, counts as not installed.
     */
    private boolean isPackageInstalled(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
        } catch (Exception e) {
            Log.d(TAG, "package NOT installed, exception: " + e);
            return false;
        }
        return true;
    }

    /**
     * True when any ad matching the host has the keymapping action; unlike checkAdExists it checks
     * neither installs, config files nor counts, and it needs the list already loaded.
     */
    public boolean isKeymappingExists(String hostPackageName) {
        for (CdnAd cdnAd : AdScreenIntentService.cdnAds) {
            if (cdnAd.packageMatches(hostPackageName)) {
                if (cdnAd.getActionIntent().equals("keymapping")) {
                    return true;
                }
            }
        }
        return false;
    }

    private void downloadAssests(Context context, CdnAd cdnAd) {
        Log.d(TAG, "downloadAssests() called with: " +
                "context = [" + context + "], cdnAd = [" + cdnAd + "]");
        // Skips URLs already present in the map, so an asset is fetched at most once per loaded
        // record; the map only reflects the last loadGenericDbList call.
        if (!Strings.isNullOrEmpty(cdnAd.getPosterUrl()) && !adPosterData.containsKey(cdnAd.getPosterUrl())) {
            Log.i(TAG, "asset not found, actually downloading it " + cdnAd.getPosterUrl());
            String filePath = downloadFile(context, cdnAd.getPosterUrl());
            if (!Strings.isNullOrEmpty(filePath)) {
                updateDbFile(context, "adPoster", cdnAd.getPosterUrl(), filePath);
            }
        }
        // The value "play" is not a URL to fetch, so it is never downloaded.
        if (!Strings.isNullOrEmpty(cdnAd.getActionButtonUrl()) && !cdnAd.getActionButtonUrl().equals("play") && !playButtonData.containsKey(cdnAd.getActionButtonUrl())) {
            Log.i(TAG, "asset not found, actually downloading it " + cdnAd.getActionButtonUrl());
            String filePath = downloadFile(context, cdnAd.getActionButtonUrl());
            if (!Strings.isNullOrEmpty(filePath)) {
                updateDbFile(context, "playButton", cdnAd.getActionButtonUrl(), filePath);
            }
        }
        // Reloads both maps so the records just appended to adScreen.db become visible to
        // checkAdExists.
        loadGenericDbList(context);
    }

    private void updateDbFile(Context context, String type, String downloadUrl, String fileLocation) {
        // Record format is type;url;path, for example "adPoster;<poster url>;<cache path>", which
        // loadGenericDbList splits on ';'.
        String toAppend = type + ";" + downloadUrl + ";" + fileLocation;
        File db = new File(context.getFilesDir(), "adScreen.db");
        try {
            if (!db.exists()) {
                db.createNewFile();
            }
            // Appends rather than overwrites, so adScreen.db accumulates one line per successful
            // download; errors are logged and the record is lost.
            FileWriter fstream = new FileWriter(db, true);
            BufferedWriter out = new BufferedWriter(fstream);
            out.write(toAppend);
            out.newLine();
            out.close();
        } catch (Exception e) {//Catch exception if any
            Log.e(TAG, "File Access Error: Not Able to write Data into:" + e);
        }
    }

    /**
     * Clears both maps and rebuilds them from adScreen.db; a later line for the same URL replaces
     * an earlier one, and unknown types are ignored. When the file is missing the maps stay empty.
     * Any exception, such as a line with fewer than three fields, stops parsing and keeps the
     * entries read so far.
     */
    public void loadGenericDbList(Context context) {
        synchronized (adPosterData) {
            adPosterData.clear();
        }
        synchronized (playButtonData) {
            playButtonData.clear();
        }
        File db = new File(context.getFilesDir(), "adScreen.db");
        try {
            if (!db.exists()) {
                Log.e(TAG, "File adScreen.db does not exist, will be created later");
                return;
            }
            Scanner input = new Scanner(db);
            while (input.hasNext()) {
                String str[] = input.nextLine().trim().split(";");
                String downloadUrl = str[1];
                String fileLocation = str[2];
                if (str[0].equalsIgnoreCase("adPoster")) {
                    synchronized (adPosterData) {
                        adPosterData.put(downloadUrl, fileLocation);
                    }
                } else if (str[0].equalsIgnoreCase("playButton")) {
                    synchronized (playButtonData) {
                        playButtonData.put(downloadUrl, fileLocation);
                    }
                }
            }
            input.close();
        } catch (Exception e) {
            Log.e(TAG, "Exeption while parsing adScreen db: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Strict comparison: with a stored time T it returns false at exactly T + 86,400,000 ms and
     * true one millisecond later; with no stored time (0) it returns true.
     */
    public boolean shouldDownloadShowRecommendedDb() {
        long prevDownloadTimestamp = Prefs.getLong(Constants.KEY_SHOW_RECOMMENDED_AD_DOWNLOAD_TIME, 0);
        long currentTimestamp = System.currentTimeMillis();
        return prevDownloadTimestamp + Constants.TIME_INTERVAL < currentTimestamp;
    }

    public static void logForTest(String TAG, String s) {
        Log.d(TAG, s);
    }
}
