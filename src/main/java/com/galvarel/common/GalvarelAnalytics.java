/*
 * Keeps the application context and sends named events to Umeng's MobclickAgent with it; an Event
 * before init passes a null context.
 */
package com.galvarel.common;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class GalvarelAnalytics {
    private static Context context;

    /** Called by the Application at start-up, after UMConfigure.init. */
    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void Event(String name) {
        MobclickAgent.onEvent(context, name);
    }
}
