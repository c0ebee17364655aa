/*
 * Listener for one interstitial showing: shown, clicked, closed, or failed with an error text.
 */
package com.galvarel.callback;

public interface InterstitialCallback {
    void onInterstitialShowSucceeded();

    void onInterstitialClosed();

    void onInterstitialClicked();

    void onInterstitialShowFailed(String error);
}
