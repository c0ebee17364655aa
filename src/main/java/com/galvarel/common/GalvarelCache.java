/*
 * Keeps a list of recharge order ids whose notification has not yet succeeded, stored as a JSON
 * array string under one shared-preferences key. saveOrderForCache appends an id,
 * deleOrderForCache removes every copy of an id, and getOrderForCache parses the list back. Both
 * writers hold the class lock, so their read-modify-write steps do not interleave.
 */
package com.galvarel.common;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class GalvarelCache {
    private static final String GALVAREL = "galvarel_payment";

    /**
     * 保存未成功通知的充值订单
     */
    public static void saveOrderForCache(Context context, String orderId) {
        synchronized (GalvarelCache.class) {
            String json = GalvarelSharedPreferences.getString(context, GALVAREL);
            JSONArray orderArray;
            try {
                if (TextUtils.isEmpty(json)) {
                    orderArray = new JSONArray();
                } else {
                    orderArray = new JSONArray(json);
                }
                // Duplicates are not checked, so saving the same id twice stores it twice.
                orderArray.put(orderId);
                GalvarelSharedPreferences.put(context, GALVAREL, orderArray.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 删除成功通知的充值订单
     *
     * @param orderId 要删除的订单号
     */
    public static void deleOrderForCache(Context context, String orderId) {
        synchronized (GalvarelCache.class) {
            String json = GalvarelSharedPreferences.getString(context, GALVAREL);
            if (!TextUtils.isEmpty(json)) {
                // A substring test used only to skip work. An id that appears only inside a longer
                // id passes it, and the array is then written back unchanged.
                if (json.contains(orderId)) {
                    JSONArray jsonArray;
                    List mlist = new ArrayList();
                    try {
                        if (!TextUtils.isEmpty(json)) {
                            jsonArray = new JSONArray(json);
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // Each element is added and, if it equals orderId, removed again
                                // at once, so every copy is dropped; for example [a, b, a] with
                                // orderId a becomes [b].
                                mlist.add(jsonArray.get(i));
                                if (jsonArray.get(i).equals(orderId)) {
                                    mlist.remove(jsonArray.get(i));
                                }
                            }
                            JSONArray jsArray = new JSONArray(mlist);
                            GalvarelSharedPreferences.put(context, GALVAREL, jsArray.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 从本地缓存获取未成功通知的充值订单
     */
    public static JSONArray getOrderForCache(Context context) {
        // Takes no lock. Returns null, not an empty array, when nothing is stored or the string
        // fails to parse.
        String json = GalvarelSharedPreferences.getString(context, GALVAREL);
        JSONArray array = null;

        if (!TextUtils.isEmpty(json)) {
            try {
                array = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return array;
    }
}
