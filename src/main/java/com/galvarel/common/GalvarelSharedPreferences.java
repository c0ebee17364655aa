/*
 * Reads and writes strings and ints in one private preferences file, answering an empty string or
 * zero for a missing key.
 */
package com.galvarel.common;

import android.content.Context;
import android.content.SharedPreferences;

public class GalvarelSharedPreferences {
    private static final String FILE_NAME = "galvarel";

    /**
     * Each call opens the file by name; the platform hands back the same SharedPreferences
     * instance for the same name within a process.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key) {
        return get(context).getString(key, "");
    }

    /**
     * apply writes to disk in the background, but a get that follows sees the new value at once.
     */
    public static void put(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key) {
        return get(context).getInt(key, 0);
    }

    public static void put(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }
}
