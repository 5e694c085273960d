/*
 * Shared constants for the recommended-ad code: a one-day interval, preference and intent-extra
 * keys, request parameter names, labels, the names of the ad database files, a stats dataset name
 * with its upload endpoint, and the four ad events.
 */
package com.mirino.appguidance.util;

import com.mirino.appguidance.model.Event;

public class Constants {

    /**
     * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000);
     * Utils.shouldDownloadShowRecommendedDb uses it as the minimum gap between ad database
     * downloads.
     */
    public static final long TIME_INTERVAL = 24 * 60 * 60 * 1000L;

    /**
     * Prefs key holding the time of the last ad database download; a missing value reads as 0, so
     * a download counts as due.
     */
    public static final String KEY_SHOW_RECOMMENDED_AD_DOWNLOAD_TIME = "key_show_recommended_ad_time";
    public static final String KEY_HOST_PKG = "hostPackage";
    public static final String KEY_FORCE_DOWNLOAD = "force_download";
    public static final String KEY_FORCE_LAUNCH = "force_launch";
    public static final String KEY_PACKAGE_NAME = "packageName";
    public static final String KEY_POSTER_PATH = "posterPath";
    public static final String KEY_PLAY_PATH = "playButtonPath";
    public static final String KEY_CDN_APP = "cdnApp";
    public static final String KEY_DO_NOT_SEND_STATS = "do_not_send_stats";
    public final static String KEY_SOURCE_APP = "source";

    public static final String PARAM_USE_CHINA_CDN = "use_chinese_cdn";
    public static final String PARAM_USER_AGENT = "USER-AGENT";
    public static final String PARAM_LOCALE = "locale";
    public static final String PARAM_COUNTRY = "country";
    public static final String PARAM_OEM = "oem";
    public static final String PARAM_VERSION = "version";
    public static final String PARAM_HD_MODE = "hd_mode";

    public static final String PARAM_EMAIL = "email";
    public static final String PARAM_GUID = "guid";
    public static final String PARAM_GL_MODE = "gl_mode";

    public static final String LABEL_HDPLUS = "hd_plus";
    public static final String LABEL_LEGACY = "legacy";

    /**
     * Both files live in the app files directory and are read in this order, so '~' lines in the
     * user file can drop entries loaded from the first.
     */
    public static final String SHOW_RECOMMENDED_AD_FILE = ".showrecommendedad.db";
    public static final String SHOW_RECOMMENDED_AD_FILE_USER = ".showrecommendedad_user.db";

    public static final String DATASET_NAME_AD_STATS = "RecommendedAds";
    public final static String BIG_QUERY_URL = "https://stats-upload.example/bigquery/uploadtobigquery";

    public static class EventType {
        public final static Event RECOMMENDED_AD_IMPRESSION = new Event("recommended_ad_shown");
        public final static Event RECOMMENDED_AD_EDIT = new Event("recommended_ad_edit");
        public final static Event RECOMMENDED_AD_CLOSED = new Event("recommended_ad_closed");
        public final static Event RECOMMENDED_AD_CLICKED = new Event("recommended_ad_clicked");
    }
}
