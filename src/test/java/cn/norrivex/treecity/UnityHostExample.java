/*
 * Walks through the game's calls in the order Unity makes them, printing the new messages after
 * each step: init, a video load and full play, an interstitial load and show, then two purchases.
 * The first purchase is answered 0 by WeChat while the local server still has the order unpaid.
 * The second purchase gets no answer, so its order stays cached until quaryMissOrder finds it
 * unpaid and removes it without sending a message. The server is stopped in finally, so it stops
 * even if a step throws.
 */
package cn.norrivex.treecity;

import static cn.norrivex.treecity.UnityHost.GAME_OBJECT;

import android.app.Activity;

import cn.norrivex.treecity.server.PaymentServer;

import com.anythink.core.api.StandInAd;
import com.galvarel.common.GalvarelCache;
import com.galvarel.unity.UnityGalvarel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Does what Unity's C# does, and prints each message that Unity receives.
 * Left out of the test run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * How many messages have been printed so far; each print shows only the messages after this
     * count.
     */
    private int seen;

    @Test
    public void run() throws Exception {
        // launch() returns the controller; only its activity is needed here.
        Activity activity = UnityHost.launch().get();

        UnityGalvarel.initSDK(activity);
        print("initSDK(activity)");

        UnityGalvarel.loadVideoAd(GAME_OBJECT, "OnVideo");
        UnityHost.idle();
        print("loadVideoAd");
        print("videoIsReady -> " + UnityGalvarel.videoIsReady());

        UnityGalvarel.showVideo(GAME_OBJECT, "OnVideo");
        UnityHost.idleFor(StandInAd.PLAY_MILLIS);
        print("showVideo (the video plays to its end)");

        UnityGalvarel.loadInterstitialAd(GAME_OBJECT, "OnInterstitial");
        UnityHost.idle();
        print("loadInterstitialAd");
        print("interstitialIsReady -> " + UnityGalvarel.interstitialIsReady());

        UnityGalvarel.showInterstitialAd(GAME_OBJECT, "OnInterstitial");
        UnityHost.idleFor(StandInAd.PLAY_MILLIS);
        print("showInterstitialAd (the interstitial shows, then closes)");

        PaymentServer server = new PaymentServer();
        try {
            WeChatApp.install(activity);
            String item = "{\"goodsId\":\"gem_60\",\"price\":\"6.00\",\"name\":\"60 gems\",\"desc\":\"\",\"payExtand\":\"player-7\"}";
            UnityGalvarel.callPay(GAME_OBJECT, item, "OnPay");
            WeChatApp.awaitPayRequest(activity);
            WeChatApp.answer(0);
            // Waits for any new message, because the server's answer arrives off the main thread.
            UnityHost.idleUntil(() -> UnityHost.messages().size() > seen);
            print("callPay " + item + " (WeChat answers 0; the server has the order unpaid)");

            UnityGalvarel.callPay(GAME_OBJECT, item, "OnPay");
            // No answer follows this request, so the order is still in the cache when the count is
            // printed.
            WeChatApp.awaitPayRequest(activity);
            print("callPay again; WeChat never answers: cached orders "
                    + GalvarelCache.getOrderForCache(activity).length());
            UnityGalvarel.quaryMissOrder(GAME_OBJECT, "OnMissOrder");
            UnityHost.idleUntil(() -> GalvarelCache.getOrderForCache(activity).length() == 0);
            print("quaryMissOrder (the server has it unpaid: removed, nothing sent): cached orders "
                    + GalvarelCache.getOrderForCache(activity).length());
        } finally {
            server.stop();
        }
    }

    /** The call, then the messages Unity received since the last one. */
    private void print(String call) {
        System.out.println("> " + call);
        List<String> messages = UnityHost.messages();
        for (String message : messages.subList(seen, messages.size())) {
            System.out.println("  Unity <- " + message);
        }
        // Moving seen to the end is what makes each message print only once.
        seen = messages.size();
    }
}
