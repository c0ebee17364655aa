/*
 * Wraps an ATSDK interstitial ad and a rewarded-video ad behind one lazily created singleton.
 * initTopon must run first with the Application to start the SDK from asset config. initSDK then
 * builds one ad object of each kind from the configured placement ids and attaches the listeners.
 * Callers preload with reloadInter and reloadVideo, check readiness, and show through showInter or
 * showVideo, which store the caller's callback in a static field that the listeners later report
 * to. The static flags interLoading, videoLoading and showVideo are shared between these methods
 * and the listeners: they block duplicate loads and detect a video the host came back from without
 * a close event.
 */
package com.galvarel.common;

import android.app.Activity;
import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATSDK;
import com.anythink.core.api.AdError;
import com.anythink.interstitial.api.ATInterstitial;
import com.anythink.interstitial.api.ATInterstitialListener;
import com.anythink.rewardvideo.api.ATRewardVideoAd;
import com.anythink.rewardvideo.api.ATRewardVideoListener;
import com.galvarel.callback.InterstitialCallback;
import com.galvarel.callback.VideoCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.statistics.common.DeviceConfig;

import java.util.HashMap;
import java.util.Map;

public class GalvarelAdvert {
    private static final String TAG = "GalvarelAdvert";
    /**
     * Null until initSDK runs; until then the reload methods return early and showVideo reports a
     * failure.
     */
    private ATInterstitial mInterstitialAd;
    private ATRewardVideoAd mRewardVideoAd;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static GalvarelAdvert instance;
    /**
     * Set by onReward, then read and cleared when the video closes, so a close reports a reward
     * only if onReward fired during that showing.
     */
    private boolean isReward = false;
    /**
     * Replaced on each showVideo call, so load results that arrive before the first showVideo have
     * no receiver.
     */
    private static VideoCallback videoCallback;
    private static InterstitialCallback callback;
    /**
     * Set by initSDK and used as the context for the play counter and analytics when a video
     * closes.
     */
    private static Activity mActivity;
    /**
     * Load guards: set just before load() in the reload methods and cleared by the listeners, so
     * only one load per ad type runs at a time.
     */
    private static boolean interLoading;
    private static boolean videoLoading;
    /**
     * True from a showVideo call until a play end, failure, reward or close clears it; onResume
     * reads it.
     */
    private static boolean showVideo;

    private GalvarelAdvert() {
    }

    public static GalvarelAdvert getInstance() {
        if (instance == null) {
            instance = new GalvarelAdvert();
        }
        return instance;
    }

    public void initTopon(Application application){
        String mGameId_AppId = PropertiesUtils.getBasicConfigValueFromAssets("mGameId_AppId");
        String mGameId_AppKey = PropertiesUtils.getBasicConfigValueFromAssets("mGameId_AppKey");
        String mAds_channel = PropertiesUtils.getBasicConfigValueFromAssets("mAds_channel");
        String mLogEnabled = PropertiesUtils.getBasicConfigValueFromAssets("mLogEnabled");
        // Debug network logging is enabled only when mLogEnabled is exactly "true".
        if (TextUtils.equals(mLogEnabled,"true")){
            ATSDK.setNetworkLogDebug(true);
        }
        if (!TextUtils.isEmpty(mAds_channel)){
            Log.i(TAG, " setChannel :" + mAds_channel );
            ATSDK.setChannel(mAds_channel);
        }
        // When a channel is configured, it is set both before and after init.
        ATSDK.init(application, mGameId_AppId, mGameId_AppKey);
        if (!TextUtils.isEmpty(mAds_channel)) {
            ATSDK.setChannel(mAds_channel);
        }
    }

    /**
     * Must run after initTopon; it only creates the ad objects and starts no load, so callers
     * still need reloadInter and reloadVideo.
     */
    public void initSDK(Activity activity) {
        mActivity = activity;
        String mPlacementId_interstitial = PropertiesUtils.getBasicConfigValueFromAssets("mPlacementId_interstitial_all");
        String mPlacementId_rewardvideo = PropertiesUtils.getBasicConfigValueFromAssets("mPlacementId_rewardvideo_all");

        initInter(activity,mPlacementId_interstitial);
        initVideo(activity,mPlacementId_rewardvideo);
    }

    private void initVideo(Activity activity,String id) {
        mRewardVideoAd = new ATRewardVideoAd(activity, id);
        mRewardVideoAd.setAdListener(new ATRewardVideoListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                // A finished load clears the guard so reloadVideo can load again, and reports true
                // to the current callback, if there is one.
                videoLoading = false;
                if (videoCallback != null) {
                    videoCallback.onVideoLoded(true);
                }
            }

            @Override
            public void onRewardedVideoAdFailed(AdError adError) {
                // A failed load also clears showVideo, so a later onResume sends no extra close
                // report.
                videoLoading = false;
                showVideo = false;
                if (videoCallback != null) {
                    videoCallback.onVideoLoded(false);
                }
            }

            @Override
            public void onRewardedVideoAdPlayStart(ATAdInfo atAdInfo) {
                videoLoading = false;
                Log.i(TAG, " onADShow !");
                if (videoCallback != null) {
                    videoCallback.onVideoShow();
                }
            }

            @Override
            public void onRewardedVideoAdPlayEnd(ATAdInfo atAdInfo) {
                videoLoading = false;
                showVideo = false;
            }

            @Override
            public void onRewardedVideoAdPlayFailed(AdError adError, ATAdInfo atAdInfo) {
                Log.i(TAG, "onRewardedVideoAdPlayFailed AdError !" + adError.printStackTrace());
                Log.i(TAG, "onRewardedVideoAdPlayFailed ATAdInfo !" + atAdInfo.printInfo() );
                if (videoCallback != null) {
                    videoCallback.onVideoShowFailed(adError.getCode());
                }
                videoLoading = false;
                showVideo = false;
            }

            @Override
            public void onRewardedVideoAdClosed(ATAdInfo atAdInfo) {
                videoLoading = false;
                showVideo = false;
                Log.i(TAG, "onRewardedVideoAdClosed  !");
                if (videoCallback != null) {
                    // The reward result comes only from isReward, which onReward sets during this
                    // showing.
                    if (isReward){
                        Log.i(TAG, "onRewardedVideoAdClosed onReward  !");
                        videoCallback.onVideoClosed(true);
                    }else{
                        videoCallback.onVideoClosed(false);
                    }
                }
                isReward = false;
                // Counts closed videos in shared preferences and sends the Umeng "__register"
                // event with the device id when the stored count is 4 before this increment.
                // Counting from 0, the fifth close sees 4 and sends the event. Because the count
                // only grows, it fires once.
                int showCount = GalvarelSharedPreferences.getInt(mActivity, "showVideoTime");
                if (showCount == 4){
                    Map<String, String> map = new HashMap<>();
                    map.put("userid", DeviceConfig.getDeviceIdForGeneral(mActivity));
                    MobclickAgent.onEvent(mActivity, "__register", map);
                }
                GalvarelSharedPreferences.put(mActivity, "showVideoTime",showCount+1);
            }

            @Override
            public void onReward(ATAdInfo atAdInfo) {
                Log.i(TAG, "onReward  !");
                videoLoading = false;
                // onReward only marks the reward; the callback learns of it later in
                // onRewardedVideoAdClosed.
                isReward = true;
                showVideo = false;
            }

            @Override
            public void onRewardedVideoAdPlayClicked(ATAdInfo atAdInfo) {
                Log.i(TAG, " onRewardedVideoAdPlayClicked !");
                if (videoCallback != null) {
                    videoCallback.onVideoClicked();
                }
            }
        });
    }

    private void initInter(Activity activity,String id){
        mInterstitialAd = new ATInterstitial(activity, id);
        mInterstitialAd.setAdListener(new ATInterstitialListener() {
            @Override
            public void onInterstitialAdLoaded() {
                // Only clears the load guard; no callback is told that the interstitial is ready.
                interLoading = false;
            }

            @Override
            public void onInterstitialAdLoadFail(AdError adError) {
                Log.i(TAG, "onInterstitialAdLoadFail  !" + adError.printStackTrace());
                interLoading = false;
                // Every load failure except code "2008" starts another load through reloadInter,
                // which gets past its guard because interLoading was just cleared.
                if (adError !=null &&!adError.getCode().equals("2008")){
                    reloadInter(activity);
                }
            }

            @Override
            public void onInterstitialAdClicked(ATAdInfo atAdInfo) {
                Log.i(TAG, "onInterstitialAdClicked  !");
                if (null!= callback){
                    callback.onInterstitialClicked();
                }
            }

            @Override
            public void onInterstitialAdShow(ATAdInfo atAdInfo) {
                Log.i(TAG, "onInterstitialAdShow  !");
                interLoading = false;
                if (null!= callback){
                    callback.onInterstitialShowSucceeded();
                }
            }

            @Override
            public void onInterstitialAdClose(ATAdInfo atAdInfo) {
                interLoading = false;
                Log.i(TAG, "onInterstitialAdClose  !");
                if (null!= callback){
                    callback.onInterstitialClosed();
                }
            }

            @Override
            public void onInterstitialAdVideoStart(ATAdInfo atAdInfo) {
                interLoading = false;
            }

            @Override
            public void onInterstitialAdVideoEnd(ATAdInfo atAdInfo) {
                interLoading = false;
            }

            @Override
            public void onInterstitialAdVideoError(AdError adError) {
                interLoading = false;
            }
        });
    }

    //插屏

    public void reloadInter(Activity activity){
        Log.i(TAG, "reloadInter !");
        // Returns early before initSDK, and skips the load while one is already running.
        if (null == mInterstitialAd) {
            return;
        }
        if (!interLoading) {
            interLoading = true;
            mInterstitialAd.load();
        }

    }

    public void showInter(Activity activity, InterstitialCallback callback){
        Log.i(TAG, "showInter !");
        // Stored before showing, so the listener's click, show and close events go to this caller.
        GalvarelAdvert.callback = callback;
        if (null != mInterstitialAd) {
            // When the ad is not ready, a load starts directly without setting interLoading.
            // Nothing shows it once the load finishes, and the callback is not told.
            if (mInterstitialAd.isAdReady()) {
                //如果插屏已经准备好了，直接显示插屏
                mInterstitialAd.show();
            } else {
                //插屏没有准备好，开始加载
                mInterstitialAd.load();
            }
        } else {
            //插屏没有预加载成功时，请重新预加载
            Log.i(TAG, "广告预加载失败");
        }
    }

    public boolean interIsReady(Activity activity){
        if (mInterstitialAd == null){
            return  false;
        }else{
            return  mInterstitialAd.isAdReady();
        }
    }

    //激励视频
    public void reloadVideo(Activity activity){
        Log.i(TAG, "reloadVideo !");
        if (null == mRewardVideoAd) {
            return;
        }
        // Same guard as reloadInter; videoLoading is cleared by every load, play and close event
        // of the video listener.
        if (!videoLoading) {
            videoLoading = true;
            mRewardVideoAd.load();
        }
    }

    public void showVideo(Activity activity, VideoCallback videoCallback){
        Log.i(TAG, "showVideo !");
        GalvarelAdvert.videoCallback = videoCallback;
        // The flag is set before the ready check. When the ad is not ready, the caller gets a
        // message string through onVideoShowFailed and the flag stays set, so a later onResume
        // also reports a close without reward.
        showVideo = true;
        if (mRewardVideoAd != null && mRewardVideoAd.isAdReady()) {
            mRewardVideoAd.show();
        }else{
            videoCallback.onVideoShowFailed("广告预加载失败");
        }
    }

    public boolean videoIsReady(Activity activity){
        if (mRewardVideoAd == null){
            return  false;
        }else{
            return  mRewardVideoAd.isAdReady();
        }
    }

    public void onResume(){
        Log.i(TAG, "onResume !" + showVideo);
        // Runs when no play end, failure, reward or close has cleared showVideo since showVideo
        // was called. The caller is told the video closed without reward, and the flag is cleared
        // so this happens only once.
        if (showVideo && videoCallback != null) {
            showVideo = false;
            videoCallback.onVideoClosed(false);
        }

    }
}
