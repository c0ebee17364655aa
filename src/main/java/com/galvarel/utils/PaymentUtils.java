/*
 * Builds the JSON extra for a WeChat order from the purchase's name, description and extand value,
 * plus the app's package name.
 */
package com.galvarel.utils;

import android.app.Activity;

import com.galvarel.entity.PaymentInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentUtils {
    /** The order's extra: what the order form sends nowhere else. */
    public static String getWechatOrderExtra(Activity activity, PaymentInfo paymentInfo) throws JSONException {
        // With org.json, putting a null value removes the key, so a purchase without a description
        // simply has no desc entry.
        JSONObject extra = new JSONObject();
        extra.put("name", paymentInfo.getName());
        extra.put("desc", paymentInfo.getDesc());
        extra.put("payExtand", paymentInfo.getExtand());
        extra.put("packageName", activity.getPackageName());
        return extra.toString();
    }
}
