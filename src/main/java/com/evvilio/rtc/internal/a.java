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
public class a {

    private JSONObject json = new JSONObject();

    public void a(String eventJson) throws JSONException {
        json = new JSONObject(eventJson);
    }

    public int k() {
        return json.optInt("id");
    }

    public int l() {
        return json.optInt("code");
    }

    public String e() {
        return text("channel");
    }

    public String f() {
        return text("uid");
    }

    public List<String> c() {
        return uids("joined");
    }

    public List<String> d() {
        return uids("offline");
    }

    public String a() {
        return text("volumeInfo");
    }

    public int b() {
        return json.optInt("totalVolume");
    }

    public String j() {
        return text("uid");
    }

    public int g() {
        return json.optInt("width");
    }

    public int h() {
        return json.optInt("height");
    }

    public String i() {
        return text("path");
    }

    private String text(String key) {
        return json.isNull(key) ? null : json.optString(key);
    }

    private List<String> uids(String key) {
        List<String> list = new ArrayList<>();
        JSONArray array = json.optJSONArray(key);
        for (int n = 0; array != null && n < array.length(); n++) {
            list.add(array.optString(n));
        }
        return list;
    }
}
