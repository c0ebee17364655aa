// Stand-in for the game's payment server (not in this repo), for tests and the example only:
// com.sun.net.httpserver on 127.0.0.1, at the port that the test config's payment_server_url names.
// It checks each request's sign, keeps the orders it creates, and answers every order as unpaid
// (status 0) unless a test's own call marks it paid.
package cn.norrivex.treecity.server;

import com.galvarel.common.PropertiesUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentServer {
    public static final int PORT = 18631;
    private final HttpServer server;
    private final String wechatAppId = PropertiesUtils.getBasicConfigValueFromAssets("wechat_appid");
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final AtomicInteger lastOrder = new AtomicInteger();

    public PaymentServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/payment/order/create", exchange -> answer(exchange, true));
        server.createContext("/payment/order/getOrderStatus", exchange -> answer(exchange, false));
        server.start();
    }

    public void markPaid(String orderId) {
        paid.add(orderId);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange, boolean create) throws IOException {
        String body;
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JSONObject data = request.getJSONObject("data");
            body = (create ? create(data, request.optString("sign")) : status(data, request.optString("sign"))).toString();
        } catch (JSONException e) {
            body = "{\"error_code\":1,\"error\":\"" + e.getMessage() + "\"}";
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream stream = exchange.getResponseBody()) {
            stream.write(out);
        }
    }

    private JSONObject create(JSONObject data, String sign) throws JSONException {
        String item = data.optString("item_code");
        if (item.isEmpty() || !sign.equals(md5("payment" + data.optString("uid") + item))) {
            return new JSONObject().put("error_code", 1).put("error", "bad item_code or sign");
        }
        String orderId = "SO" + System.currentTimeMillis() + lastOrder.incrementAndGet();
        orders.put(orderId, item);
        JSONObject payReq = new JSONObject().put("appId", wechatAppId).put("partnerId", "1900000000")
                .put("prepayId", "wx" + md5(orderId)).put("nonceStr", md5(orderId + System.nanoTime()))
                .put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000)).put("packageValue", "Sign=WXPay");
        // The stub signs the JSON text of payReq with a fixed partnerId. A server paying through
        // WeChat instead signs the sorted key=value pairs with its API key, so this sign would not
        // pass WeChat's own check.
        payReq.put("sign", md5(payReq.toString()).toUpperCase());
        return new JSONObject().put("error_code", 0).put("order_id", orderId).put("payReq", payReq);
    }

    private JSONObject status(JSONObject data, String sign) throws JSONException {
        String orderId = data.optString("orderid");
        String item = orders.get(orderId);
        if (item == null || !sign.equals(md5("payment" + orderId))) {
            return new JSONObject().put("error_code", 1).put("error", "unknown order or bad sign");
        }
        return new JSONObject().put("error_code", 0).put("status", paid.contains(orderId) ? 1 : 0)
                .put("data", new JSONObject().put("item_code", item).put("orderid", orderId));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
