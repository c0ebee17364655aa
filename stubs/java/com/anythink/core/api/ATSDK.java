// Stand-in for the ad SDK's ATSDK (the ad service is not rebuilt here): logs its set-up under tag "ATSDK".
package com.anythink.core.api;

import android.content.Context;
import android.util.Log;

public class ATSDK {
    private static final String TAG = "ATSDK";

    public static void setNetworkLogDebug(boolean debug) {
        Log.i(TAG, "setNetworkLogDebug " + debug);
    }

    public static void setChannel(String channel) {
        Log.i(TAG, "setChannel " + channel);
    }

    public static void init(Context context, String appId, String appKey) {
        Log.i(TAG, "init appId=" + appId + " appKey=" + appKey);
    }
}
