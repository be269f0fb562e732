/*
 * Keeps three tile colours as ints in the default shared preferences; each one reads as
 * DEFAULT_COLOR until it is set.
 */
package com.talvelor.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

/** Tile colours of the control panel. */
public class PrefManager {
    /** The main tile colour, and the one "reset all" restores. */
    public static final int DEFAULT_COLOR = Color.parseColor("#673ab7");
    private static final String KEY_DEFAULT_COLOR = "tile_default_color";
    private static final String KEY_TORCH_COLOR = "tile_torch_color";
    private static final String KEY_WIFI_COLOR = "tile_wifi_color";
    /**
     * This is the same default preferences file that other settings use, so these keys must not
     * clash with theirs.
     */
    private final SharedPreferences prefs;

    public PrefManager(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public int getDefaultColor() {
        return prefs.getInt(KEY_DEFAULT_COLOR, DEFAULT_COLOR);
    }

    public void setKeyDefaultColor(int color) {
        // apply writes to disk in the background, and a getter called next already sees the new
        // value.
        prefs.edit().putInt(KEY_DEFAULT_COLOR, color).apply();
    }

    public int getTorchDefaultColor() {
        // An unset torch or Wi-Fi colour falls back to the constant, not to the saved main colour:
        // after setKeyDefaultColor with another value, this still returns DEFAULT_COLOR.
        return prefs.getInt(KEY_TORCH_COLOR, DEFAULT_COLOR);
    }

    public void setTorchDefaultColor(int color) {
        prefs.edit().putInt(KEY_TORCH_COLOR, color).apply();
    }

    public int getWifiDefaultColor() {
        return prefs.getInt(KEY_WIFI_COLOR, DEFAULT_COLOR);
    }

    public void setWifiDefaultColor(int color) {
        prefs.edit().putInt(KEY_WIFI_COLOR, color).apply();
    }
}
