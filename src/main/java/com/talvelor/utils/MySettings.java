/*
 * Wraps each lock screen setting as a typed get and set pair on one key of the default
 * SharedPreferences. Getters return a default for keys never written: true for sound and vibrate,
 * false for the lock screen and the two unlock modes, and an empty string for the pattern and
 * password. Constants reaches the same file through prefs.
 */
package com.talvelor.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Lock screen settings, kept in the default preferences so that SettingsPreference edits the same
 * values. Setters take the value first and the context second.
 */
public class MySettings {
    /**
     * Package-visible so other classes in this package can use the same keys.
     */
    static final String SOUND = "sound";
    static final String VIBRATE = "vibrate";
    static final String LOCKSCREEN = "lockscreen";
    private static final String PATTERN = "pattern";
    private static final String PASSWORD = "password";
    private static final String PASSCODE_ENABLE = "passcode_enable";
    private static final String PATTERN_ENABLE = "pattern_enable";

    static SharedPreferences prefs(Context context) {
        // Everything in the app that reads default preferences shares this file, so keys here must
        // not clash with theirs.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean getSound(Context context) {
        return prefs(context).getBoolean(SOUND, true);
    }

    public static void setSound(boolean value, Context context) {
        // apply writes to disk in the background; a get right after it already sees the value.
        prefs(context).edit().putBoolean(SOUND, value).apply();
    }

    public static boolean getVibrate(Context context) {
        return prefs(context).getBoolean(VIBRATE, true);
    }

    public static void setVibrate(boolean value, Context context) {
        prefs(context).edit().putBoolean(VIBRATE, value).apply();
    }

    public static String getPattern(Context context) {
        // Returns the pattern string exactly as it was stored, with no conversion here.
        return prefs(context).getString(PATTERN, "");
    }

    public static void setPattern(String value, Context context) {
        prefs(context).edit().putString(PATTERN, value).apply();
    }

    /** "" means no passcode was ever set. */
    public static String getPassword(Context context) {
        return prefs(context).getString(PASSWORD, "");
    }

    public static void setPassword(String value, Context context) {
        prefs(context).edit().putString(PASSWORD, value).apply();
    }

    public static boolean getPasscodeEnable(Context context) {
        return prefs(context).getBoolean(PASSCODE_ENABLE, false);
    }

    public static void setPasscodeEnable(boolean value, Context context) {
        // Enable flags are kept apart from the stored secrets, so turning one off keeps the saved
        // password or pattern.
        prefs(context).edit().putBoolean(PASSCODE_ENABLE, value).apply();
    }

    public static boolean getPatternEnable(Context context) {
        return prefs(context).getBoolean(PATTERN_ENABLE, false);
    }

    public static void setPatternEnable(boolean value, Context context) {
        prefs(context).edit().putBoolean(PATTERN_ENABLE, value).apply();
    }

    public static boolean getLockscreen(Context context) {
        // MyService reads this on every screen-off to decide whether to ask for the lock screen.
        return prefs(context).getBoolean(LOCKSCREEN, false);
    }

    public static void setLockscreen(boolean value, Context context) {
        prefs(context).edit().putBoolean(LOCKSCREEN, value).apply();
    }
}
