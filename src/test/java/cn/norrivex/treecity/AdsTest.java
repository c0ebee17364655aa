/*
 * Robolectric tests drive the ad calls the way Unity does, through UnityGalvarel's static methods,
 * and check the messages Unity receives as resulType:code pairs: 1003 for the video and 1002 for
 * the interstitial. Each test relaunches the game through UnityHost, which resets the SDK's
 * statics, and clears the recorded Umeng events. Tests idle the main looper after loads, and idle
 * for StandInAd.PLAY_MILLIS when a show must run to its close. Clicks and play failures, which
 * playback never produces, are injected by calling the listener that GalvarelAdvert gave the SDK
 * ad, found by reflection.
 */
package cn.norrivex.treecity;

import static cn.norrivex.treecity.UnityHost.GAME_OBJECT;
import static cn.norrivex.treecity.UnityHost.codes;
import static cn.norrivex.treecity.UnityHost.idle;
import static cn.norrivex.treecity.UnityHost.idleFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StandInAd;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.galvarel.common.GalvarelAdvert;
import com.galvarel.unity.UnityGalvarel;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

/**
 * The shadow replaces MobclickAgent's onEvent methods for every test in this class, so each event
 * is recorded.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AdsTest.UmengEvents.class)
public class AdsTest {
    /**
     * The callback method names used for the video and interstitial messages; Unity receives them
     * as GAME_OBJECT.OnVideo and GAME_OBJECT.OnInterstitial.
     */
    private static final String VIDEO = "OnVideo";
    private static final String INTER = "OnInterstitial";
    private ActivityController<MainActivity> game;

    @Before
    public void launch() throws Exception {
        // The list is static and outlives a test, so it is cleared before the relaunch.
        UmengEvents.events.clear();
        game = UnityHost.launch();
    }

    /**
     * Init, then both loads, then one idle so that both load results have arrived;
     * initSdkAndTheLoadsMakeBothAdsReady shows this sends Unity nothing.
     */
    private void initAndLoad() {
        UnityGalvarel.initSDK(game.get());
        UnityGalvarel.loadVideoAd(GAME_OBJECT, VIDEO);
        UnityGalvarel.loadInterstitialAd(GAME_OBJECT, INTER);
        idle();
    }

    /**
     * Advancing the clock by PLAY_MILLIS is enough for a full play: the 4, then 1, then 3 all
     * arrive within it.
     */
    private void playVideo() {
        UnityGalvarel.showVideo(GAME_OBJECT, VIDEO);
        idleFor(StandInAd.PLAY_MILLIS);
    }

    /**
     * Before initSDK, each show answers -1 and each load answers 7, in call order, and neither ad
     * reports ready.
     */
    @Test
    public void callsBeforeInitSdkAnswerNotSetUp() throws Exception {
        UnityGalvarel.showVideo(GAME_OBJECT, VIDEO);
        UnityGalvarel.loadVideoAd(GAME_OBJECT, VIDEO);
        UnityGalvarel.showInterstitialAd(GAME_OBJECT, INTER);
        UnityGalvarel.loadInterstitialAd(GAME_OBJECT, INTER);

        assertEquals(List.of("1003:-1", "1003:7", "1002:-1", "1002:7"), codes());
        assertFalse(UnityGalvarel.videoIsReady());
        assertFalse(UnityGalvarel.interstitialIsReady());
    }

    @Test
    public void initSdkAndTheLoadsMakeBothAdsReady() throws Exception {
        initAndLoad();

        assertTrue(UnityGalvarel.videoIsReady());
        assertTrue(UnityGalvarel.interstitialIsReady());
        assertEquals(List.of(), codes());
    }

    /**
     * videoIsReady answers false at first, but the next idle makes it true with no loadVideoAd
     * call, so the check itself starts a load.
     */
    @Test
    public void videoIsReadyLoadsTheVideoWhenNotReady() {
        UnityGalvarel.initSDK(game.get());

        assertFalse(UnityGalvarel.videoIsReady());
        idle();
        assertTrue(UnityGalvarel.videoIsReady());
    }

    /**
     * After init alone the interstitial is not ready; an explicit load followed by an idle makes
     * it ready.
     */
    @Test
    public void interstitialIsReadyAnswersFromTheInterstitial() {
        UnityGalvarel.initSDK(game.get());
        assertFalse(UnityGalvarel.interstitialIsReady());

        UnityGalvarel.loadInterstitialAd(GAME_OBJECT, INTER);
        idle();
        assertTrue(UnityGalvarel.interstitialIsReady());
    }

    /**
     * The show sends 4 at once; after PLAY_MILLIS the rewarded close 1 and then 3 follow, with
     * exactly one reward_shown event, and the second message has this exact text.
     */
    @Test
    public void showVideoPlaysToARewardedCloseThenReloads() throws Exception {
        initAndLoad();
        UnityGalvarel.showVideo(GAME_OBJECT, VIDEO);
        idle();
        assertEquals(List.of("1003:4"), codes());

        idleFor(StandInAd.PLAY_MILLIS);
        assertEquals(List.of("1003:4", "1003:1", "1003:3"), codes());
        assertEquals(List.of("reward_shown"), UmengEvents.events);
        assertEquals(GAME_OBJECT + "." + VIDEO + " {\"resulType\":1003,\"code\":1}", UnityHost.messages().get(1));
    }

    /**
     * The interstitial sends 4 and then 0 when it closes, logs one interstial_shown event, and is
     * ready again afterwards.
     */
    @Test
    public void showInterstitialAdShowsClosesAndReloads() throws Exception {
        initAndLoad();
        UnityGalvarel.showInterstitialAd(GAME_OBJECT, INTER);
        idleFor(StandInAd.PLAY_MILLIS);

        assertEquals(List.of("1002:4", "1002:0"), codes());
        assertEquals(List.of("interstial_shown"), UmengEvents.events);
        assertTrue(UnityGalvarel.interstitialIsReady());
    }

    /**
     * A pause and resume while the video is showing reaches GalvarelAdvert through
     * MainActivity.onResume and makes the video report an unrewarded close, 0.
     */
    @Test
    public void returningToTheGameWithoutACloseReportsAnUnrewardedClose() throws Exception {
        initAndLoad();
        UnityGalvarel.showVideo(GAME_OBJECT, VIDEO);
        idle();
        game.pause().resume();

        assertEquals(List.of("1003:4", "1003:0"), codes());
    }

    /**
     * A show before any load fails: the video sends -1 and later 3, the interstitial sends
     * nothing, yet both end up ready, so each failed show starts a load.
     */
    @Test
    public void showBeforeTheAdIsReadyFailsAndLoadsIt() throws Exception {
        UnityGalvarel.initSDK(game.get());
        UnityGalvarel.showVideo(GAME_OBJECT, VIDEO);
        UnityGalvarel.showInterstitialAd(GAME_OBJECT, INTER);
        idle();

        assertEquals(List.of("1003:-1", "1003:3"), codes());
        assertTrue(UnityGalvarel.videoIsReady());
        assertTrue(UnityGalvarel.interstitialIsReady());
    }

    /**
     * The config is changed after launch but before initSDK; with empty placement ids, the video
     * show and the interstitial load each send 1003:-1, and the interstitial never becomes ready.
     */
    @Test
    public void emptyPlacementIdsInTheConfigFailTheLoads() throws Exception {
        UnityHost.setConfig("mPlacementId_interstitial_all", "");
        UnityHost.setConfig("mPlacementId_rewardvideo_all", "");
        UnityGalvarel.initSDK(game.get());
        UnityGalvarel.showVideo(GAME_OBJECT, VIDEO);
        UnityGalvarel.loadInterstitialAd(GAME_OBJECT, INTER);
        idle();

        assertEquals(List.of("1003:-1", "1003:-1"), codes());
        assertFalse(UnityGalvarel.interstitialIsReady());
    }

    /**
     * After a first play ends rewarded, a second show that is closed straight through the SDK
     * listener must give 0, so the earlier reward does not carry over.
     */
    @Test
    public void aRewardedCloseIsNotCarriedOverToAnUnrewardedOne() throws Exception {
        initAndLoad();
        playVideo();
        idle();
        UnityGalvarel.showVideo(GAME_OBJECT, VIDEO);
        idle();
        ((ATRewardVideoListener) sdkListener("mRewardVideoAd")).onRewardedVideoAdClosed(new ATAdInfo("skipped"));

        assertEquals(List.of("1003:4", "1003:1", "1003:3", "1003:4", "1003:0"), codes());
    }

    /**
     * The user-registration event must appear only after the fifth completed play, not after any
     * of the first four.
     */
    @Test
    public void theFifthVideoCloseRegistersTheUserWithUmeng() {
        initAndLoad();
        for (int close = 1; close <= 5; close++) {
            playVideo();
            idle();
            assertEquals(close == 5, UmengEvents.events.stream().anyMatch(e -> e.startsWith("__register{userid=")));
        }
    }

    /**
     * A video click, a video play failure and an interstitial click, fed straight to the
     * listeners, reach Unity as 2, -1 and 2 after the two shows' 4s.
     */
    @Test
    public void clicksAndPlayFailuresFromTheSdkReachUnity() throws Exception {
        initAndLoad();
        UnityGalvarel.showVideo(GAME_OBJECT, VIDEO);
        UnityGalvarel.showInterstitialAd(GAME_OBJECT, INTER);
        idle();
        ATRewardVideoListener video = (ATRewardVideoListener) sdkListener("mRewardVideoAd");
        video.onRewardedVideoAdPlayClicked(new ATAdInfo("p"));
        video.onRewardedVideoAdPlayFailed(new AdError("4001", "play failed"), new ATAdInfo("p"));
        ((ATInterstitialListener) sdkListener("mInterstitialAd")).onInterstitialAdClicked(new ATAdInfo("p"));

        assertEquals(List.of("1003:4", "1002:4", "1003:2", "1003:-1", "1002:2"), codes());
    }

    /** The listener that GalvarelAdvert gave the SDK's ad, for what the stand-in can't play (clicks, failures). */
    private static Object sdkListener(String adField) throws ReflectiveOperationException {
        // Reads the private ad field off the GalvarelAdvert singleton, then that ad object's own
        // listener field; a renamed field makes this throw NoSuchFieldException.
        Field ad = GalvarelAdvert.class.getDeclaredField(adField);
        ad.setAccessible(true);
        Object sdkAd = ad.get(GalvarelAdvert.getInstance());
        Field listener = sdkAd.getClass().getDeclaredField("listener");
        listener.setAccessible(true);
        return listener.get(sdkAd);
    }

    /** Records each event handed to the real Umeng SDK, then hands it on. */
    @Implements(MobclickAgent.class)
    public static class UmengEvents {
        /**
         * Static, so it outlives a test; launch() clears it.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        protected static void onEvent(Context context, String eventId) {
            events.add(eventId);
            // @Direct reaches the original MobclickAgent code past this shadow; a plain call would
            // come back to this method and recurse.
            reflector(Umeng.class).onEvent(context, eventId);
        }

        @Implementation
        protected static void onEvent(Context context, String eventId, Map<String, String> map) {
            // The map's toString is appended, so a register event with a userid entry is recorded
            // as __register{userid=...}.
            events.add(eventId + map);
            reflector(Umeng.class).onEvent(context, eventId, map);
        }

        @ForType(MobclickAgent.class)
        interface Umeng {
            @Static
            @Direct
            void onEvent(Context context, String eventId);

            @Static
            @Direct
            void onEvent(Context context, String eventId, Map<String, String> map);
        }
    }
}
