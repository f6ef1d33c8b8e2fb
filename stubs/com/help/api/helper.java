/*
 * Stand-in for the native game layer's Java side, the host that calls sdkagent: the host activity,
 * the JSON helpers (org.json) and CallNativeFun, which prints each reply as one line
 * "native <- {json}" and keeps it in replies.
 */
package com.help.api;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class helper {
    public static Activity Instance;
    /** Every reply sent to the native side, oldest first. */
    public static final List<Map<String, String>> replies = new ArrayList<>();

    /** Every value as a string; a null or empty command gives an empty map. */
    public static HashMap<String, String> GetMapByJson(String json) {
        HashMap<String, String> map = new HashMap<>();
        if (json == null || json.isEmpty()) {
            return map;
        }
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, object.get(key).toString());
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    public static String GetJsonByMap(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    public static int GetValue(Map<String, String> map, String key, int defaultValue) {
        return map.containsKey(key) ? Integer.parseInt(map.get(key)) : defaultValue;
    }

    public static String GetValue(Map<String, String> map, String key, String defaultValue) {
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }

    public static Uri getUriFromFile(Context context, File file) {
        return Uri.fromFile(file);
    }

    public static void CallNativeFun(Map<String, String> map) {
        System.out.println("native <- " + GetJsonByMap(map));
        replies.add(new HashMap<>(map));
    }
}
