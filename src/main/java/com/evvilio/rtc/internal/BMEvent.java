/*
 * Wraps one engine event and reads its fields on demand: parse() replaces the held JSON object,
 * and each getter looks up one key with a default.
 */
package com.evvilio.rtc.internal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One engine event, parsed from the engine's JSON: {"id": event id, "code": error or reason,
 * "channel", "uid", "joined" and "offline" (arrays of uids), "volumeInfo", "totalVolume", "width",
 * "height", "path"}. A key that an event lacks reads as 0, null or an empty list.
 */
public class BMEvent {

    /**
     * Starts empty, so getters called before parse() return 0, null or an empty list.
     */
    private JSONObject json = new JSONObject();

    public void parse(String eventJson) throws JSONException {
        // Malformed input throws before the assignment, so the previous event stays readable.
        json = new JSONObject(eventJson);
    }

    public int getId() {
        return json.optInt("id");
    }

    public int getCode() {
        return json.optInt("code");
    }

    public String getChannel() {
        return text("channel");
    }

    public String getUid() {
        return text("uid");
    }

    public List<String> getJoinedUids() {
        return uids("joined");
    }

    public List<String> getOfflineUids() {
        return uids("offline");
    }

    public String getVolumeInfo() {
        return text("volumeInfo");
    }

    public int getTotalVolume() {
        return json.optInt("totalVolume");
    }

    public int getWidth() {
        return json.optInt("width");
    }

    public int getHeight() {
        return json.optInt("height");
    }

    public String getPath() {
        return text("path");
    }

    private String text(String key) {
        // Absent keys and JSON null both give null; other values come back as text, e.g. the
        // number 7 as "7".
        return json.isNull(key) ? null : json.optString(key);
    }

    private List<String> uids(String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        // A missing key or a non-array value gives an empty list; items that are not strings are
        // turned into text.
        for (int n = 0; array != null && n < array.length(); n++) {
            list.add(array.optString(n));
        }
        return list;
    }
}
