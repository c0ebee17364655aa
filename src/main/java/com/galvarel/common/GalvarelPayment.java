/*
 * Runs a WeChat in-app payment against a configured payment server. callPay first posts an order
 * through initOrder and caches the returned order id. It then opens WeChat through payForWechat,
 * and on a reported success confirms the order with quaryOrder before telling the caller. The
 * caller gets code 1 for paid and confirmed, 2 for cancelled, or 0 for any failure, with a message
 * or an empty string. The static fields goPay, isBackGround and paymentCallback are shared with
 * onPayResume and onPayonPause, which the host activity has to forward for the delayed failure
 * report to fire.
 */
package com.galvarel.common;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.galvarel.callback.NetWorkCallback;
import com.galvarel.callback.PaymentCallback;
import com.galvarel.entity.PaymentInfo;
import com.galvarel.update.SysUtils;
import com.galvarel.utils.MD5EncodeUtil;
import com.galvarel.utils.PaymentUtils;
import com.kongzue.baseokhttp.HttpRequest;
import com.kongzue.baseokhttp.listener.ResponseListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class GalvarelPayment {

    private static final String TAG = "GalvarelPayment";

    /**
     * Filled by paymentInit from the wechat_appid asset setting, and empty until paymentInit has
     * run.
     */
    static public String appid = "";
    /**
     * Created lazily by getInstance, which does no locking.
     */
    private static GalvarelPayment instance;
    /**
     * Set true when WeChat is about to be launched; onPayResume reads it to decide whether a
     * payment may still be open.
     */
    public static boolean goPay = false;
    /**
     * True from onPayonPause until the next onPayResume; the delayed check in onPayResume stays
     * silent if the app went to the background again within the delay.
     */
    public static boolean isBackGround = false;
    /**
     * Callback of the payment in flight; each payForWechat call replaces it, so only the latest
     * payment's outcome can be reported through it.
     */
    public static PaymentCallback paymentCallback;

    private GalvarelPayment() {
    }

    public static GalvarelPayment getInstance() {
        if (null == instance) {
            instance = new GalvarelPayment();
        }
        return instance;
    }

    /**
     * 支付方法入口
     *
     * @param activity
     * @param paymentInfo
     * @param paymentCallback
     */
    public void callPay(final Activity activity, final PaymentInfo paymentInfo, final PaymentCallback paymentCallback) {
        // 下单
        initOrder(activity, paymentInfo, new NetWorkCallback() {
            @Override
            public void onNetWorkResult(int code, String data) {
                // Code 1 only means the HTTP request returned a body; success still depends on
                // error_code inside that body.
                if (code == 1) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        // optInt yields 0 when error_code is absent, so a body without that key is
                        // treated as an accepted order.
                        int error_code = jsonObject.optInt("error_code");
                        if (error_code == 0) {
                            final String order_id = jsonObject.optString("order_id");
                            String payReq = jsonObject.optString("payReq");
                            // The real server id overwrites the placeholder set in initOrder. The
                            // id is cached before WeChat opens, so if the app dies before a result
                            // arrives, UnityGalvarel.quaryMissOrder can confirm it later. Every
                            // branch below removes it once an outcome is known.
                            paymentInfo.setOrderId(order_id);
                            paymentInfo.setResponse(payReq);
                            // 缓存 Order
                            GalvarelCache.saveOrderForCache(activity,order_id);
                            // 拉起支付
                            payForWechat(activity, paymentInfo, new PaymentCallback() {
                                @Override
                                public void onPaymentResult(int resultCode, String data) {
                                    Log.d("Galvarel", "微信支付结果： " + resultCode);
                                    // WeChat's success is not reported directly: the order is
                                    // re-checked with the server, and only a confirmed status
                                    // gives the caller code 1 together with the server's order
                                    // data.
                                    if (resultCode == 1) {
                                        // 查询订单
                                        GalvarelPayment.getInstance().quaryOrder(activity, order_id, new NetWorkCallback() {
                                            @Override
                                            public void onNetWorkResult(int code, String data) {
                                                Log.d("Galvarel", "微信支付订单查询结果： " + code);
                                                // The cache entry is dropped whatever the query
                                                // returns, so an unconfirmed order is not picked up
                                                // again by quaryMissOrder.
                                                GalvarelCache.deleOrderForCache(activity, order_id);
                                                if (code == 1) {
                                                    paymentCallback.onPaymentResult(1, data);
                                                } else {
                                                    paymentCallback.onPaymentResult(0, data);
                                                }
                                            }
                                        });
                                    } else if (resultCode == 2) {
                                        // Code 2 is the cancel outcome and is passed through
                                        // unchanged with WeChat's data.
                                        GalvarelCache.deleOrderForCache(activity, order_id);
                                        paymentCallback.onPaymentResult(2, data);

                                    } else {
                                        GalvarelCache.deleOrderForCache(activity, order_id);
                                        paymentCallback.onPaymentResult(0, data);
                                    }
                                }
                            });
                        } else {
                            // A non-zero error_code means the server refused the order; the caller
                            // gets a failure with empty data and nothing is cached.
                            paymentCallback.onPaymentResult(0, "");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        paymentCallback.onPaymentResult(0, "");
                    }
                } else {
                    // Transport failure while creating the order.
                    paymentCallback.onPaymentResult(0, "下单失败");
                }
            }
        });
    }

    /**
     * 请求订单 信息
     *
     * @param activity
     * @param paymentInfo
     * @param netWorkCallback
     */

    private void initOrder(final Activity activity, final PaymentInfo paymentInfo, final NetWorkCallback netWorkCallback) {
        //支付 Key
        String payKey = PropertiesUtils.getBasicConfigValueFromAssets("galvarel_appkey");
        // The request body is {"data": {order fields}, "sign": hash}, posted as a string to the
        // payment_server_url setting plus /payment/order/create.
        String url = PropertiesUtils.getBasicConfigValueFromAssets("payment_server_url") + "/payment/order/create";
        JSONObject postData = new JSONObject();
        // The Android id is used as uid both inside data and in the signature, so both carry the
        // same value.
        String uid = SysUtils.getAndroidId(activity);
        String goodsId = paymentInfo.getGoodsId();
        // The order id is a fixed placeholder until the server answers and callPay stores the real
        // one.
        paymentInfo.setOrderId("0000");

        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("money", paymentInfo.getPrice());
            dataObject.put("extra", PaymentUtils.getWechatOrderExtra(activity, paymentInfo));
            dataObject.put("orderId", "0000");
            dataObject.put("item_code", goodsId);
            // 透传信息
            dataObject.put("playerId", "WECHAT");
            dataObject.put("game_appkey", payKey);
            dataObject.put("uid", uid);
            dataObject.put("channel_code", "WECHAT");
            dataObject.put("publishChannelCode", "WECHAT");
            dataObject.put("nickname", "WECHAT");
            dataObject.put("game_type", "online");
            dataObject.put("channel_version", "online");
            dataObject.put("game_extra", "online");
            dataObject.put("deviceid", "online");
            // 表单提交 data 对象
            postData.put("data", dataObject);
            // The signature covers uid and goodsId only; for example, uid "abc" and goods "g1"
            // hash the string "paymentabcg1".
            postData.put("sign", getSignString(uid, goodsId));
            Log.d("Galvarel", postData.toString());
            HttpRequest.StringPOST(activity, url, postData.toString(), new ResponseListener() {
                @Override
                public void onResponse(String data, Exception e) {
                    Log.d("Galvarel", "initOrder getResponse : " + data);
                    // Any transport exception becomes code 0 with empty data; the body is not
                    // inspected here, because callPay parses it.
                    if (e == null) {
                        netWorkCallback.onNetWorkResult(1, data);
                    } else {
                        netWorkCallback.onNetWorkResult(0, "");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 查询订单号对应的状态，返回成功处理游戏发货逻辑
     *
     * @param activity
     * @param orderID
     * @param netWorkCallback
     */
    public void quaryOrder(final Activity activity, String orderID, final NetWorkCallback netWorkCallback) {
        // Posts {"data":{"orderid":id},"sign":hash of "payment"+id} to the order-status endpoint
        // of the same server.
        String url = PropertiesUtils.getBasicConfigValueFromAssets("payment_server_url") + "/payment/order/getOrderStatus";
        JSONObject postData = new JSONObject();
        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("orderid", orderID);
            // 表单提交 data 对象
            postData.put("data", dataObject);
            postData.put("sign", getOrderStatusSignString(orderID));
            Log.d("Galvarel", postData.toString());
            HttpRequest.StringPOST(activity, url, postData.toString(), new ResponseListener() {
                @Override
                public void onResponse(String data, Exception e) {
                    Log.d("Galvarel", "quaryOrder getResponse : " + data);
                    if (e == null) {
                        try {
                            JSONObject jsonObject = new JSONObject(data);
                            int error_code = jsonObject.optInt("error_code");
                            int status = jsonObject.optInt("status");
                            // Both conditions must hold: error_code 0 (or absent, through optInt)
                            // and status 1. A missing status reads as 0 and counts as unpaid.
                            if (error_code == 0 && status == 1) {
                                // Only the nested data value is forwarded; UnityGalvarel reads
                                // item_code and orderid from it.
                                String goodsInfo = jsonObject.optString("data");
                                netWorkCallback.onNetWorkResult(1, goodsInfo);
                            } else {
                                netWorkCallback.onNetWorkResult(0, "支付查询订单失败");
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            netWorkCallback.onNetWorkResult(0, "JSON 解析异常，请检查服务端数据返回");
                        }
                    } else {
                        // Transport failure gives code 0 with an empty message, which differs from
                        // the messages of the two branches above.
                        netWorkCallback.onNetWorkResult(0, "");
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////
    ///////////////////////////////////微信支付//////////////////////////////////////////
    ////////////////////////////////////////////////////////////////////////////////////

    /**
     * 支付初始化
     *
     * @param activity
     */
    public void paymentInit(Activity activity) {
        // Reads the app id and registers it with the WeChat SDK; payForWechat calls this before
        // every payment, so registration repeats each time.
        appid = PropertiesUtils.getBasicConfigValueFromAssets("wechat_appid");
        IWXAPI weChatApi = WXAPIFactory.createWXAPI(activity, appid, false);
        weChatApi.registerApp(appid);
    }

    /**
     * 微信支付
     *
     * @param activity
     * @param onlinePayInfo
     * @param paymentCallback
     */
    private void payForWechat(final Activity activity, PaymentInfo onlinePayInfo, PaymentCallback paymentCallback) {
        // 为下次支付做准备
        GalvarelPayment.paymentCallback = paymentCallback;
        // 初始化微信 SDK
        paymentInit(activity);
        // This is the payReq string from the order reply; it has to be a JSON object whose keys
        // map one to one onto the PayReq fields below.
        String responseString = onlinePayInfo.getResponse();
        Log.i(TAG, "payInfo.getResponse() : " + responseString);
        // goPay becomes true before parsing, so it is already set even when a branch below reports
        // failure at once.
        goPay = true;
        try {
            JSONObject jsonObject = new JSONObject(responseString);
            PayReq request = new PayReq();

            // 微信AppID
            request.appId = jsonObject.optString("appId");
            // 商户号
            request.partnerId = jsonObject.optString("partnerId");
            //微信prepay_id参数
            request.prepayId = jsonObject.optString("prepayId");
            //微信重新签名的随机字符串
            request.nonceStr = jsonObject.optString("nonceStr");
            //时间戳
            request.timeStamp = jsonObject.optString("timeStamp");
            //package 参数
            request.packageValue = jsonObject.optString("packageValue");

            //微信支付结果签名参数
            request.sign = jsonObject.optString("sign");
            //APP数据
            request.extData = "app data";
            // An empty prepayId, which is also what optString gives when the key is missing, is
            // reported as failure without contacting WeChat.
            if (!TextUtils.isEmpty(request.prepayId)) {
                // This API object is built from the appId in the server reply rather than from the
                // appid field.
                IWXAPI msgApi = WXAPIFactory.createWXAPI(activity, request.appId);
                if (!msgApi.isWXAppInstalled()) {
                    paymentCallback.onPaymentResult(0, "请安装微信客户端");
                } else {
                    // sendReq only launches WeChat; the outcome arrives later through the
                    // statically stored callback, not as a result of this call.
                    msgApi.sendReq(request);
                }

            } else {
                paymentCallback.onPaymentResult(0, "支付异常");
            }
        } catch (JSONException e) {
            paymentCallback.onPaymentResult(0, "解析异常");
        }
    }

    /**
     * Call from the host activity's onResume. When goPay is set and a callback is stored, it waits
     * 1500 ms and then reports code 0 "支付失败" if goPay is still true and no pause happened in that
     * window.
     */
    public void onPayResume() {
        GalvarelPayment.isBackGround = false;
        if (GalvarelPayment.goPay && paymentCallback != null) {
            // 延迟后仍在支付中且未切到后台，则按支付失败回调
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Both flags are read again after the delay: a pause inside the 1500 ms sets
                    // isBackGround and suppresses the report.
                    if (GalvarelPayment.goPay && !GalvarelPayment.isBackGround) {
                        GalvarelPayment.paymentCallback.onPaymentResult(0, "支付失败");
                    }
                }
            }, 1500);
        }
    }

    /**
     * Call from the host activity's onPause, so that a pending delayed check from onPayResume
     * stays silent.
     */
    public void onPayonPause() {
        GalvarelPayment.isBackGround = true;
    }

    /**
     * 签名算法
     *
     * @param uid
     * @param goodsId
     * @return
     */
    private String getSignString(String uid, String goodsId) {
        // The signature is MD5Encode of "payment" followed by uid and then goodsId, with no
        // separators.
        StringBuilder builder = new StringBuilder();
        String method = "payment";
        builder.append(method);
        builder.append(uid);
        builder.append(goodsId);
        return MD5EncodeUtil.MD5Encode(builder.toString());
    }

    /**
     * Same scheme using only the order id; for example, id "42" hashes "payment42".
     */
    private String getOrderStatusSignString(String id) {
        StringBuilder builder = new StringBuilder();
        String method = "payment";
        builder.append(method);
        builder.append(id);
        return MD5EncodeUtil.MD5Encode(builder.toString());
    }

}
