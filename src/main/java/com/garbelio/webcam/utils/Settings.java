/*
 * Static store for settings in the default SharedPreferences, keyed by enum constant name, plus a
 * licence fetched from a licence server. init must run before any other call, since every method
 * uses the prefs field; the launcher's onCreate does this. Writes use apply, which updates the
 * in-memory values at once and saves to disk later, so a following get sees the new value.
 */
package com.garbelio.webcam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garbelio.webcam.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The settings, kept in the app's SharedPreferences under their constant names. A setting never
 * set, or reset, has its constant's default.
 */
public final class Settings {
    // Not an enum constant's name, so no set(...) command reaches it.
    private static final String LICENSE = "license";

    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    public static int getInt(IntSetting setting) {
        // An unset or reset key returns the default: PORT gives 8080 until set(PORT,...) stores a
        // value.
        return prefs.getInt(setting.name(), setting.defaultValue);
    }

    public static void setInt(IntSetting setting, int value) {
        prefs.edit().putInt(setting.name(), value).apply();
    }

    public static void resetInt(IntSetting setting) {
        prefs.edit().remove(setting.name()).apply();
    }

    public static boolean getBool(BoolSetting setting) {
        return prefs.getBoolean(setting.name(), setting.defaultValue);
    }

    public static void setBool(BoolSetting setting, boolean value) {
        prefs.edit().putBoolean(setting.name(), value).apply();
    }

    public static void resetBool(BoolSetting setting) {
        prefs.edit().remove(setting.name()).apply();
    }

    public static String getString(StringSetting setting) {
        return prefs.getString(setting.name(), setting.defaultValue);
    }

    public static void setString(StringSetting setting, String value) {
        prefs.edit().putString(setting.name(), value).apply();
    }

    public static void resetString(StringSetting setting) {
        prefs.edit().remove(setting.name()).apply();
    }

    /**
     * Returns { width, height }.
     */
    public static int[] getSize(MediaType type) {
        // For VIDEO the keys are VIDEO_WIDTH and VIDEO_HEIGHT, and each falls back separately to
        // 640 or 480.
        return new int[] { prefs.getInt(type.name() + "_WIDTH", type.defaultWidth),
                prefs.getInt(type.name() + "_HEIGHT", type.defaultHeight) };
    }

    public static void setSize(MediaType type, int width, int height) {
        prefs.edit().putInt(type.name() + "_WIDTH", width).putInt(type.name() + "_HEIGHT", height).apply();
    }

    public static void resetSize(MediaType type) {
        prefs.edit().remove(type.name() + "_WIDTH").remove(type.name() + "_HEIGHT").apply();
    }

    /**
     * True only when the licence server has granted a licence.
     */
    public static boolean verifyLicense(Context context) {
        // Only the presence of a stored value counts, not its text.
        return prefs.getString(LICENSE, null) != null;
    }

    /**
     * Asks the licence server for the key. Its answer to a 200 is stored as the licence and true
     * returned; any other answer returns false. A network failure throws.
     */
    public static boolean fetchLicense(String key, Context context) throws IOException {
        // The key is URL-encoded so any characters arrive as one query value.
        URL url = new URL(context.getString(R.string.license_server) + "?key=" + URLEncoder.encode(key, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            // Only the first line of the body is kept; a body with no line is stored as an empty
            // string, which verifyLicense still counts.
            String license = reader.readLine();
            prefs.edit().putString(LICENSE, license == null ? "" : license).apply();
            return true;
        } finally {
            // Disconnect runs on every path, including the early false and a failed read.
            connection.disconnect();
        }
    }
}
