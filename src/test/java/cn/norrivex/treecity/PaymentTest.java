/*
 * Robolectric tests drive callPay and quaryMissOrder as Unity would, against a local PaymentServer
 * shared by the whole class and a WeChat app installed by WeChatApp. They check the 2001 and 2002
 * messages Unity receives and the cached order list. In a purchase, callPay gets an order from the
 * server, caches its id and opens WeChat; the test marks that order paid on the server or leaves
 * it unpaid, then answers as WeChat would. Server answers come back on another thread, so the
 * tests wait with idleUntil instead of a single idle.
 */
package cn.norrivex.treecity;

import static cn.norrivex.treecity.UnityHost.GAME_OBJECT;
import static cn.norrivex.treecity.UnityHost.codes;
import static cn.norrivex.treecity.UnityHost.idleFor;
import static cn.norrivex.treecity.UnityHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import cn.norrivex.treecity.server.PaymentServer;

import com.galvarel.common.GalvarelCache;
import com.galvarel.unity.UnityGalvarel;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    private static final String PAY = "OnPay";
    /**
     * The purchase JSON that Unity passes to callPay; other tests derive variants by replacing the
     * goods id.
     */
    private static final String ITEM = "{\"goodsId\":\"gem_60\",\"price\":\"6.00\",\"name\":\"60 gems\",\"desc\":\"\",\"payExtand\":\"player-7\"}";
    private static PaymentServer server;
    private ActivityController<MainActivity> game;
    private Activity activity;

    /**
     * One server for the whole class, stopped in stopServer.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        server = new PaymentServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Each test relaunches, which resets the SDK statics, then runs initSDK so that callPay is set
     * up.
     */
    @Before
    public void launch() throws Exception {
        game = UnityHost.launch();
        activity = game.get();
        UnityGalvarel.initSDK(activity);
    }

    /** callPay up to the pay request that WeChat receives; answers the order id. */
    private String payUntilWeChat(String item) throws Exception {
        // awaitPayRequest waits for the started activity, which must belong to WeChat's package;
        // the newest cached entry is then taken as this order's id.
        UnityGalvarel.callPay(GAME_OBJECT, item, PAY);
        assertEquals("com.tencent.mm", WeChatApp.awaitPayRequest(activity).getComponent().getPackageName());
        JSONArray cached = cache();
        return cached.getString(cached.length() - 1);
    }

    private void awaitMessages(int count) throws InterruptedException {
        // The wait is by message count because the result arrives after a server round trip on
        // another thread.
        idleUntil(() -> UnityHost.messages().size() >= count);
    }

    private JSONArray cache() {
        return GalvarelCache.getOrderForCache(activity);
    }

    @Test
    public void aPaidPurchaseReachesUnityWithItsOrderAndLeavesTheCache() throws Exception {
        WeChatApp.install(activity);
        String orderId = payUntilWeChat(ITEM);
        // The order is marked paid before WeChat answers, so the server reports it paid when the
        // SDK checks.
        server.markPaid(orderId);
        WeChatApp.answer(0);
        awaitMessages(1);

        // A paid purchase gives 2001:1, with data holding the goods id, the cached order id and
        // payExtand from ITEM, and the order leaves the cache.
        assertEquals(List.of("2001:1"), codes());
        JSONObject data = new JSONObject(UnityHost.message(0).getString("data"));
        assertEquals("gem_60", data.getString("goodsId"));
        assertEquals(orderId, data.getString("orderId"));
        assertEquals("player-7", data.getString("payExtand"));
        assertEquals(0, cache().length());
    }

    @Test
    public void weChatFailuresCancelsAndOtherCodesReachUnity() throws Exception {
        WeChatApp.install(activity);
        // WeChat's -1 and -5 each give 0, while -2 gives 2, one message per purchase in order, and
        // no order stays cached.
        for (int errCode : new int[] {-1, -2, -5}) {
            payUntilWeChat(ITEM);
            WeChatApp.answer(errCode);
        }

        assertEquals(List.of("2001:0", "2001:2", "2001:0"), codes());
        assertEquals(0, cache().length());
    }

    @Test
    public void withoutWeChatThePurchaseFails() throws Exception {
        // WeChat is not installed here, so callPay fails with 0 and leaves nothing cached.
        UnityGalvarel.callPay(GAME_OBJECT, ITEM, PAY);
        awaitMessages(1);

        assertEquals(List.of("2001:0"), codes());
        assertEquals(0, cache().length());
    }

    @Test
    public void anOrderThatTheServerRefusesOrCannotTakeFails() throws Exception {
        WeChatApp.install(activity);
        // The server refuses an empty goods id; after that, the server URL is set to port 1 on the
        // local host, where the request cannot be served. Both purchases give 0, and
        // getOrderForCache answers null.
        UnityGalvarel.callPay(GAME_OBJECT, ITEM.replace("gem_60", ""), PAY);
        awaitMessages(1);
        UnityHost.setConfig("payment_server_url", "http://127.0.0.1:1");
        UnityGalvarel.callPay(GAME_OBJECT, ITEM, PAY);
        awaitMessages(2);

        assertEquals(List.of("2001:0", "2001:0"), codes());
        assertNull(cache());
    }

    @Test
    public void aPaidAnswerForAnOrderTheServerHasUnpaidFails() throws Exception {
        WeChatApp.install(activity);
        // WeChat's 0 is not enough on its own: the server still has the order unpaid, so Unity
        // gets 0 and the order is dropped from the cache.
        payUntilWeChat(ITEM);
        WeChatApp.answer(0);
        awaitMessages(1);

        assertEquals(List.of("2001:0"), codes());
        assertEquals(0, cache().length());
    }

    @Test
    public void returningFromWeChatWithoutAnAnswerFailsAfterOneAndAHalfSeconds() throws Exception {
        WeChatApp.install(activity);
        payUntilWeChat(ITEM);
        // pause().resume() runs MainActivity's onPayonPause and onPayResume, as coming back from
        // WeChat would.
        game.pause().resume();
        // Nothing has arrived at 1400 ms, but 0 has arrived by 1500 ms, so the delayed failure
        // fires after 1400 ms and no later than 1500 ms.
        idleFor(1400);
        assertEquals(List.of(), codes());

        idleFor(100);
        assertEquals(List.of("2001:0"), codes());
    }

    @Test
    public void goingBackToTheBackgroundBeforeTheDelayReportsNothing() throws Exception {
        WeChatApp.install(activity);
        payUntilWeChat(ITEM);
        // A pause during the wait after resume leaves no message even once the full 1500 ms have
        // passed.
        game.pause().resume().pause();
        idleFor(1500);

        assertEquals(List.of(), codes());
    }

    @Test
    public void quaryMissOrderSendsThePaidOrdersAndEmptiesTheCache() throws Exception {
        // Two orders are cached and only the second is marked paid. quaryMissOrder then sends a
        // single 2002:1 carrying just the paid order's goods id, its order id and an empty
        // payExtand, and the cache loses both orders.
        WeChatApp.install(activity);
        payUntilWeChat(ITEM);
        String paid = payUntilWeChat(ITEM.replace("gem_60", "gem_300"));
        server.markPaid(paid);

        UnityGalvarel.quaryMissOrder(GAME_OBJECT, "OnMissOrder");
        idleUntil(() -> cache().length() == 0);

        assertEquals(List.of("2002:1"), codes());
        assertEquals("{\"goodsId\":\"gem_300\",\"orderId\":\"" + paid + "\",\"payExtand\":\"\"}",
                UnityHost.message(0).getString("data"));
    }
}
