/*
 * Reads typed values from org.json objects without throwing. Each getter returns a fallback when
 * the object is null, the key is absent or the value can't be converted, so callers check the
 * result instead of catching JSONException. The two-argument overloads forward to the
 * three-argument ones with fixed defaults.
 */
package com.cocos.lib;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyJsonReader
{
    /**
     * The default is false, so a missing key and a stored false look the same to the caller.
     */
    public static boolean getBoolean(JSONObject json, String key) { return getBoolean(json, key, false); }
    public static boolean getBoolean(JSONObject json, String key, boolean defVal)
    {
        if (json == null)
            return defVal;
        try {
            return json.getBoolean(key);
        }
        catch (Exception e) {
            return defVal;
        }
    }

    /**
     * The default is -1, and getInt and getLong use it too, so a stored -1 can't be told apart
     * from a missing key; pass an explicit default where -1 is valid.
     */
    public static double getDouble(JSONObject json, String key) { return getDouble(json, key, -1); }
    public static double getDouble(JSONObject json, String key, double defVal)
    {
        if (json == null)
            return defVal;
        try {
            return json.getDouble(key);
        }
        catch (Exception e) {
            return defVal;
        }
    }

    public static int getInt(JSONObject json, String key) { return getInt(json, key, -1); }
    public static int getInt(JSONObject json, String key, int defVal)
    {
        if (json == null)
            return defVal;
        try {
            return json.getInt(key);
        }
        catch (Exception e) {
            return defVal;
        }
    }

    public static JSONArray getJSONArray(JSONObject json, String key)
    {
        // An absent key returns null before the lookup; the catch handles a present key whose
        // value isn't an array, such as a string.
        if (json == null || !json.has(key))
            return null;
        try {
            return json.getJSONArray(key);
        }
        catch (Exception e) {
            return null;
        }
    }

    public static long getLong(JSONObject json, String key) { return getLong(json, key, -1); }
    public static long getLong(JSONObject json, String key, long defVal)
    {
        if (json == null)
            return defVal;
        try {
            return json.getLong(key);
        }
        catch (Exception e) {
            return defVal;
        }
    }

    public static JSONObject getObject(String jsonStr)
    {
        // TextUtils.isEmpty is true for both null and "", so neither reaches the parser.
        if (TextUtils.isEmpty(jsonStr))
            return null;
        try {
            return new JSONObject(jsonStr);
        }
        catch (Exception e) {
            // Unlike the other getters, a parse failure such as a truncated string is printed to
            // standard error before null is returned.
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject getObject(JSONObject json, String key)
    {
        if (json == null || !json.has(key))
            return null;
        try {
            return json.getJSONObject(key);
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * The default is null, not an empty string, so callers must null-check the result.
     */
    public static String getString(JSONObject json, String key) { return getString(json, key, null); }
    public static String getString(JSONObject json, String key, String defVal)
    {
        if (json == null)
            return defVal;
        try {
            return json.getString(key);
        }
        catch (Exception e) {
            return defVal;
        }
    }
}
