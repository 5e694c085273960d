/*
 * Builds one analytics record for an ad. It joins the device identifiers from Utils, the host
 * package, the event name, a few fields of a CdnAd, the impression number and the current UTC
 * time. The record is a JSON string holding a single row under "rows", and callers must set the ad
 * before they flatten it.
 */
package com.mirino.appguidance.model;

import android.content.Context;

import com.mirino.appguidance.util.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Event {

    private String eventName;
    private CdnAd eventCdnAdValue;
    private String eventHostPkgValue;
    private int eventImpressionNumber;

    private Event() {
    }

    public Event(String eventName) {
        this.eventName = eventName;
    }

    /**
     * Copies the name, the ad reference and the host package; the impression number is left at
     * zero.
     */
    public Event(Event event) {
        this.eventName = event.eventName;
        this.eventCdnAdValue = event.eventCdnAdValue;
        this.eventHostPkgValue = event.eventHostPkgValue;
    }

    public void setCdnAdValue(CdnAd cdnAd) {
        this.eventCdnAdValue = cdnAd;
    }

    public void setHostPkgValue(String hostPkg) {
        this.eventHostPkgValue = hostPkg;
    }

    public void setImpressionNumber(int impressionNumber) {
        this.eventImpressionNumber = impressionNumber;
    }

    private String getEventName() {
        return this.eventName;
    }

    private CdnAd getCdnAdValue() {
        return this.eventCdnAdValue;
    }

    private String getEventHostPkgValue() {
        return this.eventHostPkgValue;
    }

    private int getEventImpressionNumber() {
        return this.eventImpressionNumber;
    }

    /**
     * Wraps the record as {"rows":[{"json":{...}}]}. A JSONException gives an empty string. The ad
     * must be set first, because its getters are called directly and only JSONException is caught.
     */
    public String flattenEvent(Context context) {
        String flattenedEvent = "";
        try {
            JSONObject root_parent = new JSONObject();
            JSONArray child_parent = new JSONArray();
            JSONObject json_object = new JSONObject();
            JSONObject json = new JSONObject();
            json.put("guid", Utils.getGuid(context));
            json.put("version", Utils.getProdVersion(context));
            json.put("oem", Utils.getOEM(context));
            json.put("host_pkg", getEventHostPkgValue());
            json.put("event_type", getEventName());
            json.put("ad_pkg", getCdnAdValue().getGuestPackageName());
            json.put("apk_url", getCdnAdValue().getActionIntent());
            json.put("poster_url", getCdnAdValue().getPosterUrl());
            json.put("icon_url", getCdnAdValue().getIconUrl());
            json.put("impression_number", getEventImpressionNumber());
            // Formats the current time in UTC with second precision, for example "2000-01-02
            // 03:04:05".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            json.put("timestamp", format.format(new Date()));

            json_object.put("json", json);
            child_parent.put(json_object);
            root_parent.put("rows", child_parent);
            flattenedEvent = root_parent.toString();
        } catch (JSONException jso_exp) {
            jso_exp.printStackTrace();
        }

        return flattenedEvent;
    }
}
