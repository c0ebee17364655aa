/*
 * Bridges Unity game code to the ad and payment helpers. Unity calls these static methods, which
 * run the work on the UI thread of the activity stored by initSDK. They report back through
 * UnitySendMessage to a named game object and method. Every reply is a JSON string {"resulType":
 * flag, "code": n}, where flag comes from UnityFlag and code names the event. Payment replies also
 * carry a data string holding goodsId, orderId and payExtand. initSDK has to run first: until it
 * does, ad calls answer with failure codes, readiness checks return false and payment calls send
 * nothing.
 */
package com.galvarel.unity;

import android.app.Activity;
import android.util.Log;

import com.galvarel.callback.InterstitialCallback;
import com.galvarel.callback.NetWorkCallback;
import com.galvarel.callback.PaymentCallback;
import com.galvarel.callback.VideoCallback;
import com.galvarel.common.GalvarelAdvert;
import com.galvarel.common.GalvarelAnalytics;
import com.galvarel.common.GalvarelCache;
import com.galvarel.common.GalvarelPayment;
import com.galvarel.entity.PaymentInfo;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnityGalvarel {

    private static final String TAG = "[UnityGalvarel] ";

    /**
     * Set only by initSDK; every entry point checks it for null before doing anything else.
     */
    private static Activity activity = null;

    /**
     * Stores the activity and initialises the advert SDK; all other calls depend on this having
     * run.
     */
    public static void initSDK(Activity act) {
        activity = act;
        GalvarelAdvert.getInstance().initSDK(act);
    }

    /**
     * Logs the target, then UnitySendMessage delivers param as the string argument of the named
     * method on the named game object.
     */
    public static void unitySendMessage(String gameObject, String methodName, String param) {
        Log.d(TAG, "GameObject's name is " + gameObject + ", Method's name is " + methodName);
        UnityPlayer.UnitySendMessage(gameObject, methodName, param);
    }

    /**
     * Video codes sent to Unity are -1 for failure or no activity, 0 for closed without reward, 1
     * for closed with reward, 2 for clicked, 3 for loaded and 4 for shown. For example, a rewarded
     * close sends {"resulType":1003,"code":1}.
     */
    public static void showVideo(final String gameObject, final String methodName) {

        Log.d(TAG, "Unity calls the android showVideo method ...");

        if (null == activity) {
            unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_VIDEO, -1));
            return;
        }
        // The ad SDK is driven on the Android UI thread, because calls from Unity do not arrive on
        // it.
        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                GalvarelAdvert.getInstance().showVideo(activity, new VideoCallback() {

                    @Override
                    public void onVideoShow() {
                        unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_VIDEO, 4));
                    }

                    @Override
                    public void onVideoShowFailed(String error) {
                        // A failed show requests a reload, so a later show has a chance of finding
                        // an ad ready.
                        GalvarelAdvert.getInstance().reloadVideo(activity);
                        unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_VIDEO, -1));
                    }

                    @Override
                    public void onVideoClosed(boolean isReward) {
                        // 重拉视频
                        GalvarelAdvert.getInstance().reloadVideo(activity);
                        // The reload above runs whatever the outcome; only a rewarded close also
                        // logs the reward_shown analytics event.
                        if (isReward) {
                            GalvarelAnalytics.Event("reward_shown");
                            unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_VIDEO, 1));
                        } else {
                            unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_VIDEO, 0));
                        }

                    }

                    @Override
                    public void onVideoClicked() {
                        unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_VIDEO, 2));
                    }

                    @Override
                    public void onVideoLoded(boolean isLoad) {
                        // A failed load reuses -1, so Unity cannot tell it apart from a failed
                        // show.
                        if (isLoad) {
                            unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_VIDEO, 3));
                        } else {
                            unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_VIDEO, -1));
                        }
                    }
                });
            }
        });
    }


    /**
     * Sends code 7 only when there is no activity; otherwise it just requests a load and sends no
     * reply from here.
     */
    public static void loadVideoAd(final String gameObject, final String methodName) {

        Log.d(TAG, "Unity calls the android loadVideoAd method ...");

        if (null == activity) {
            unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_VIDEO, 7));
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GalvarelAdvert.getInstance().reloadVideo(activity);
            }
        });
    }

    /**
     * Answers Unity synchronously. When no video is ready it also queues a reload on the UI
     * thread, so repeated polling keeps a load going. It returns the state seen before that
     * reload.
     */
    public static boolean videoIsReady() {

        Log.d(TAG, "Unity calls the android videoIsReady method ...");

        if (null == activity) {
            return false;
        }

        boolean isReady = GalvarelAdvert.getInstance().videoIsReady(activity);

        if (!isReady) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    GalvarelAdvert.getInstance().reloadVideo(activity);
                }
            });
        }

        return isReady;
    }

    /**
     * Interstitial codes are -1 for failure or no activity, 0 for closed, 2 for clicked and 4 for
     * shown.
     */
    public static void showInterstitialAd(final String gameObject, final String methodName) {

        Log.d(TAG, "Unity calls the android showInterstitial method ...");

        if (null == activity) {
            unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_INTERSTITIAL, -1));
            return;
        }

        activity.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                GalvarelAdvert.getInstance().showInter(activity, new InterstitialCallback() {
                    @Override
                    public void onInterstitialShowSucceeded() {
                        unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_INTERSTITIAL, 4));
                    }


                    @Override
                    public void onInterstitialClosed() {
                        // A close logs the analytics event and reports 0 before the next ad is
                        // requested.
                        GalvarelAnalytics.Event("interstial_shown");
                        unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_INTERSTITIAL, 0));
                        GalvarelAdvert.getInstance().reloadInter(activity);
                    }

                    @Override
                    public void onInterstitialClicked() {
                        unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_INTERSTITIAL, 2));
                    }

                    @Override
                    public void onInterstitialShowFailed(String error) {
                        unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_INTERSTITIAL, -1));
                        GalvarelAdvert.getInstance().reloadInter(activity);
                    }
                });
            }
        });
    }

    /**
     * Like loadVideoAd: code 7 without an activity, otherwise a reload with no reply.
     */
    public static void loadInterstitialAd(final String gameObject, final String methodName) {

        Log.d(TAG, "Unity calls the android loadInterstitialAd method ...");

        if (null == activity) {
            unitySendMessage(gameObject, methodName, convertToJsonString(UnityFlag.FLAG_INTERSTITIAL, 7));
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GalvarelAdvert.getInstance().reloadInter(activity);
            }
        });
    }

    /**
     * Unlike videoIsReady, this does not start a reload when nothing is ready.
     */
    public static boolean interstitialIsReady() {

        Log.d(TAG, "Unity calls the android interstitialIsReady method ...");

        if (null == activity) {
            return false;
        }

        return GalvarelAdvert.getInstance().interIsReady(activity);
    }

    /**
     * @param paramJsonObject {
     *                        "goodsId":"大力丸"
     *                        "price"："0.01"
     *                        "name": "物品123"
     *                        "desc": ""
     *                        "payExtand": "透传数据"
     *                        }
     */

    // 开启支付回调
    public static void callPay(final String gameObject, String paramJsonObject, final String methodName) {

        Log.d(TAG, "Unity calls the android callPay method ...");
        // Without an activity no message is sent at all, unlike the ad entry points, which reply
        // with a failure code.
        if (null == activity) {
            return;
        }
        try {
            // Missing keys become empty strings through optString; a malformed string falls to the
            // outer catch, and Unity gets a payment failure.
            JSONObject jsonObject = new JSONObject(paramJsonObject);
            // 商品 id
            final String goodsId = jsonObject.optString("goodsId");
            final String price = jsonObject.optString("price");
            final String name = jsonObject.optString("name");
            final String desc = jsonObject.optString("desc");
            final String payExtand = jsonObject.optString("payExtand");
            // 应用数据
            final PaymentInfo paymentInfo = new PaymentInfo();
            paymentInfo.setGoodsId(goodsId);
            paymentInfo.setDesc(desc);
            paymentInfo.setPrice(price);
            paymentInfo.setName(name);
            paymentInfo.setExtand(payExtand);
            // Outcome 1 passes on the server's order data; 2 (cancel) and any other code (failure)
            // wrap the message as {"error": message} first.
            GalvarelPayment.getInstance().callPay(activity, paymentInfo, new PaymentCallback() {
                @Override
                public void onPaymentResult(int resultCode, String data) {
                    Log.i("Galvarel", "支付完成 查询支付结果： " + resultCode + "  orderID：" + paymentInfo.getOrderId());
                    JSONObject errorObject = new JSONObject();
                    try {
                        // Wrapping gives convertPaymentInfoToJsonString a JSON object it can
                        // parse. That object has no item_code or orderid, so goodsId and orderId
                        // are sent empty while payExtand is kept.
                        errorObject.put("error", data);
                        if (resultCode == 1) {
                            unitySendMessage(gameObject, methodName, convertPaymentInfoToJsonString(UnityFlag.FLAG_PAYMENT, 1, data, payExtand));
                        } else if (resultCode == 2) {
                            // 取消
                            unitySendMessage(gameObject, methodName, convertPaymentInfoToJsonString(UnityFlag.FLAG_PAYMENT, 2, errorObject.toString(), payExtand));
                        } else {
                            // 此处不走查单
                            unitySendMessage(gameObject, methodName, convertPaymentInfoToJsonString(UnityFlag.FLAG_PAYMENT, 0, errorObject.toString(), payExtand));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // The empty order info fails to parse inside
                        // convertPaymentInfoToJsonString, so Unity receives just {}.
                        unitySendMessage(gameObject, methodName, convertPaymentInfoToJsonString(UnityFlag.FLAG_PAYMENT, 0, "", ""));
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
            unitySendMessage(gameObject, methodName, convertPaymentInfoToJsonString(UnityFlag.FLAG_PAYMENT, 0, "", ""));
        }
    }

    // 游戏加载补单
    public static void quaryMissOrder(final String gameObject, final String methodName) {
        // Re-checks orders cached by GalvarelPayment.callPay that never reached a final outcome,
        // such as when the app was killed while WeChat was open; call it after initSDK.
        if (null == activity) {
            return;
        }
        JSONArray jsonArray = GalvarelCache.getOrderForCache(activity);
        if (jsonArray == null || jsonArray.length() == 0) {
            return;
        }
        // One server query is sent per cached id; the replies arrive independently and in any
        // order.
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                final String orderID = jsonArray.getString(i);
                Log.d("Galvarel", "quaryMissOrder " + orderID);
                GalvarelPayment.getInstance().quaryOrder(activity, orderID, new NetWorkCallback() {
                    @Override
                    public void onNetWorkResult(int code, String data) {
                        // 查单结束
                        GalvarelCache.deleOrderForCache(activity, orderID);
                        // Only confirmed orders reach Unity, as FLAG_MISSORDER code 1 with an
                        // empty payExtand, because only the order id was cached.
                        if (code == 1) {
                            unitySendMessage(gameObject, methodName, convertPaymentInfoToJsonString(UnityFlag.FLAG_MISSORDER, 1, data, ""));
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds {"resulType":flag,"code":code}; the catch exists only because put declares a checked
     * exception.
     */
    private static String convertToJsonString(int flag, int code) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("resulType", flag);
            jsonObject.put("code", code);
        } catch (JSONException e) {
        }
        return jsonObject.toString();
    }

    /**
     * orderInfo must be a JSON object string, either the success data from quaryOrder or {"error":
     * ...}. For example, {"item_code":"g1","orderid":"42"} with payExtand "x" gives
     * {"resulType":2001,"code":1,"data":"{\"goodsId\":\"g1\",\"orderId\":\"42\",\"payExtand\":\"x\"}"},
     * with data nested as a string.
     */
    private static String convertPaymentInfoToJsonString(int flag, int code, String orderInfo, String payExtand) {
        JSONObject paymentInfoObject = new JSONObject();
        try {
            // If orderInfo is not valid JSON, the exception is thrown before any put, so the
            // result is {} without flag or code.
            JSONObject jsonObject = new JSONObject(orderInfo);
            String goodsId = jsonObject.optString("item_code");
            String orderId = jsonObject.optString("orderid");
            JSONObject orderInfoObject = new JSONObject();
            orderInfoObject.put("goodsId", goodsId);
            orderInfoObject.put("orderId", orderId);
            orderInfoObject.put("payExtand", payExtand);

            paymentInfoObject.put("resulType", flag);
            paymentInfoObject.put("code", code);
            paymentInfoObject.put("data", orderInfoObject.toString());
        } catch (JSONException e) {
        }
        return paymentInfoObject.toString();
    }
}
