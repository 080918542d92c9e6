package com.syvonix.lib.applet.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * An api call from a page or the service: event name, JSON params and the callback id to answer.
 * The id is unique per event and keys the pending callback until the result comes back.
 */
public class Event implements Parcelable {
    private String id;
    private String name;
    private String params;
    private String callbackId;
    /**
     * No constructor sets appId, so it stays null until setAppId is called, apart from a parcelled
     * copy.
     */
    private String appId;

    public Event(String name, String params, String callbackId) {
        // Each new Event gets a fresh random id, even with equal name and params. A parcelled copy
        // keeps the sender's id.
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.params = params;
        this.callbackId = callbackId;
    }

    public Event(String name, String params) {
        this(name, params, null);
    }

    protected Event(Parcel in) {
        // Read order must match writeToParcel field for field. A new field goes in both methods at
        // the same position.
        id = in.readString();
        name = in.readString();
        params = in.readString();
        callbackId = in.readString();
        appId = in.readString();
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getParams() {
        return params;
    }

    /**
     * Params that are missing or not a JSON object give an empty object.
     */
    public JSONObject getParam() {
        if (params != null) {
            try {
                return new JSONObject(params);
            } catch (JSONException e) {
                // Bad JSON is only logged. The caller gets an empty object and cannot tell it
                // apart from "{}".
                e.printStackTrace();
            }
        }
        return new JSONObject();
    }

    public String getCallbackId() {
        return callbackId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(params);
        dest.writeString(callbackId);
        dest.writeString(appId);
    }

    public static final Creator<Event> CREATOR = new Creator<Event>() {
        @Override
        public Event createFromParcel(Parcel in) {
            return new Event(in);
        }

        @Override
        public Event[] newArray(int size) {
            return new Event[size];
        }
    };
}
