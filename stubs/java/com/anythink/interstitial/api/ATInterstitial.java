// Stand-in for the ad SDK's interstitial: a played interstitial shows, then closes.
package com.anythink.interstitial.api;

import android.content.Context;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.core.api.StandInAd;

public class ATInterstitial extends StandInAd {
    private ATInterstitialListener listener;

    public ATInterstitial(Context context, String placementId) {
        super(placementId);
    }

    public void setAdListener(ATInterstitialListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onLoaded() {
        listener.onInterstitialAdLoaded();
    }

    @Override
    protected void onLoadFailed(AdError error) {
        listener.onInterstitialAdLoadFail(error);
    }

    @Override
    protected void onStart(ATAdInfo info) {
        listener.onInterstitialAdShow(info);
    }

    @Override
    protected void onEnd(ATAdInfo info) {
        // Fires on a fixed timer here, unlike the SDK's interstitial, which closes only when the
        // user dismisses it.
        listener.onInterstitialAdClose(info);
    }
}
