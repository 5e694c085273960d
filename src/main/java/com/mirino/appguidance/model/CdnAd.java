/*
 * Describes one ad entry parsed from a semicolon-separated text line, and carries it between
 * Android components. Parsing is done only by the static build method, which rejects comment
 * lines, short lines and lines with bad numbers by returning null. The first field is compiled
 * into a regular expression that packageMatches tests against a whole package name. The download
 * queue id is the only field that can change after build, and the Parcelable methods write and
 * read every field in the same fixed order.
 */
package com.mirino.appguidance.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.mirino.appguidance.GuidanceScreen;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Instances come only from build or from a Parcel, because the no-argument constructor is private.
 */
public class CdnAd implements Serializable, Parcelable {

    public static final String LABEL_PLAY = "play";
    public static final String LABEL_KEYMAPPING = "keymapping";

    private static final String TAG = GuidanceScreen.TAG + CdnAd.class.getSimpleName();

    /**
     * Compiled from the first field of the line, so one ad can target many host packages.
     */
    private Pattern hostPackageName;
    private String guestPackageName;
    private String actionIntent;
    private String posterUrl;
    private String iconUrl;
    private int frequency;
    private String actionButtonUrl;
    private int totalOccurance;
    /**
     * Starts at -1 from build, which marks that no download has been queued yet.
     */
    private long downloadQueueId;

    private CdnAd() {

    }

    /**
     * Returns null for a line that starts with "#", has fewer than seven fields, or has a field
     * that fails to parse. For example, "a\\.b\\..*;g.pkg;x!y;p;i;3;2" gives host pattern
     * "a\.b\..*", action intent "x;y", three total occurrences, frequency 2 and button "play".
     */
    public static CdnAd build(String adString) {
        CdnAd cdnAd = new CdnAd();

        if(adString.startsWith("#")) {
            return null;
        }

        // String.split drops trailing empty fields, so a line ending in ";" still counts only its
        // filled fields toward the minimum of seven.
        String[] params = adString.split(";");

        if(params.length < 7) {
            return null;
        }

        try {
            // A leading "~" is dropped, so "~com\\..*" compiles the same as "com\\..*".
            if(params[0].startsWith("~")) {
                params[0] = params[0].substring(1);
            }

            // An invalid pattern throws PatternSyntaxException, which the catch below turns into a
            // null result.
            cdnAd.hostPackageName = Pattern.compile(params[0]);
            cdnAd.guestPackageName = params[1];
            cdnAd.actionIntent = params[2];
            cdnAd.posterUrl = params[3];
            cdnAd.iconUrl = params[4];
            cdnAd.totalOccurance = Integer.parseInt(params[5]);
            cdnAd.frequency = Integer.parseInt(params[6]);
            cdnAd.downloadQueueId = -1;

            // The eighth field is optional and defaults to LABEL_PLAY.
            if(params.length > 7) {
                cdnAd.actionButtonUrl = params[7];
            } else{
                cdnAd.actionButtonUrl = LABEL_PLAY;
            }

            // "!" stands in for ";" inside the intent, because ";" already separates the fields.
            cdnAd.actionIntent = cdnAd.actionIntent.replace('!',';');
        } catch (Exception e) {
            Log.i(TAG, "exception while building cdn ad");
            e.printStackTrace();
            return null;
        }

        return cdnAd;
    }

    /**
     * The pattern must match the whole name rather than a part of it, so "a\\.b" matches "a.b" but
     * not "a.b.c".
     */
    public boolean packageMatches(String compPkg) {
        if(hostPackageName == null) {
            throw new RuntimeException("HostPackageName is null");
        }
        return hostPackageName.matcher(compPkg).matches();

    }

    public Pattern getHostPackageName() {
        return hostPackageName;
    }

    public String getGuestPackageName() {
        return guestPackageName;
    }

    public String getActionIntent() {
        return actionIntent;
    }

    public String getPosterUrl() {
        return posterUrl;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public int getFrequency() {
        return frequency;
    }

    public String getActionButtonUrl() { return actionButtonUrl; }
    public int getTotalOccurance() { return totalOccurance; }

    public long getDownloadQueueId() {
        return downloadQueueId;
    }

    public void setDownloadQueueId(long downloadQueueId) {
        this.downloadQueueId = downloadQueueId;
    }


    /**
     * Reads the fields in exactly the order writeToParcel writes them; a change to one must be
     * made to the other.
     */
    protected CdnAd(Parcel in) {
        hostPackageName = (Pattern) in.readValue(Pattern.class.getClassLoader());
        guestPackageName = in.readString();
        actionIntent = in.readString();
        posterUrl = in.readString();
        iconUrl = in.readString();
        totalOccurance = in.readInt();
        frequency = in.readInt();
        actionButtonUrl = in.readString();
        downloadQueueId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Pattern is Serializable, so writeValue stores it as a serialized object.
        dest.writeValue(hostPackageName);
        dest.writeString(guestPackageName);
        dest.writeString(actionIntent);
        dest.writeString(posterUrl);
        dest.writeString(iconUrl);
        dest.writeInt(totalOccurance);
        dest.writeInt(frequency);
        dest.writeString(actionButtonUrl);
        dest.writeLong(downloadQueueId);
    }

    public static final Parcelable.Creator<CdnAd> CREATOR = new Parcelable.Creator<CdnAd>() {
        @Override
        public CdnAd createFromParcel(Parcel in) {
            return new CdnAd(in);
        }

        @Override
        public CdnAd[] newArray(int size) {
            return new CdnAd[size];
        }
    };
}
