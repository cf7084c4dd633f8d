package com.obvifen.commonsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps string values in one preferences file of the app.
 */
public class SharedPreferencesUtils {
    private static final String FILE_NAME = "commonsdk_share_data";

    public static void put(Context context, String key, Object object) {
        SharedPreferences.Editor editor = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE).edit();
        editor.putString(key, String.valueOf(object));
        editor.apply();
    }

    public static String get(Context context, String key, Object defaultObject) {
        SharedPreferences sp = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, defaultObject == null ? null : String.valueOf(defaultObject));
    }
}
