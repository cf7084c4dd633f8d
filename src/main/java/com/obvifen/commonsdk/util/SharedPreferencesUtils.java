/*
 * Both methods open the same private file on every call, so put and get share one key space.
 */
package com.obvifen.commonsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps string values in one preferences file of the app.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "commonsdk_share_data";

    public static void put(Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        // apply changes the in-memory copy at once and writes to disk later, so a get made right
        // afterwards already sees the value.
        editor.apply();
    }

    public static String get(Context context, String key, String defaultValue) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, defaultValue);
    }
}
