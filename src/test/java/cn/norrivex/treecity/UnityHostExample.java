package cn.norrivex.treecity;

import static cn.norrivex.treecity.UnityHost.GAME_OBJECT;

import android.app.Activity;

import com.anythink.core.api.StandInAd;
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
    private int seen;

    @Test
    public void run() throws Exception {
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
    }

    /** The call, then the messages Unity received since the last one. */
    private void print(String call) {
        System.out.println("> " + call);
        List<String> messages = UnityHost.messages();
        for (String message : messages.subList(seen, messages.size())) {
            System.out.println("  Unity <- " + message);
        }
        seen = messages.size();
    }
}
