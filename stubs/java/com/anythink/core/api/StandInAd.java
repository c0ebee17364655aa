// Stand-in for the ad SDK's loading and playing, shared by its interstitial and reward video:
// load() answers on the main looper, loaded, or failed when the placement id is empty (code 2008,
// which the caller takes as final); show() of a ready ad starts it at once and ends it PLAY_MILLIS later.
package com.anythink.core.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public abstract class StandInAd {
    public static final long PLAY_MILLIS = 15_000;
    protected final String placementId;
    private boolean ready;

    protected StandInAd(String placementId) {
        this.placementId = placementId;
    }

    protected abstract void onLoaded();

    protected abstract void onLoadFailed(AdError error);

    protected abstract void onStart(ATAdInfo info);

    protected abstract void onEnd(ATAdInfo info);

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(placementId)) {
                onLoadFailed(new AdError("2008", "placement id is empty"));
            } else {
                ready = true;
                onLoaded();
            }
        });
    }

    public boolean isAdReady() {
        return ready;
    }

    public void show() {
        if (!ready) {
            return;
        }
        ready = false;
        ATAdInfo info = new ATAdInfo(placementId);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> onStart(info));
        main.postDelayed(() -> onEnd(info), PLAY_MILLIS);
    }
}
