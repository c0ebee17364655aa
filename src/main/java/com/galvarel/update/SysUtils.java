/*
 * Reads the device's ANDROID_ID from the secure settings; the tests put one in before each launch.
 */
package com.galvarel.update;

import android.content.Context;
import android.provider.Settings;

public class SysUtils {
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
