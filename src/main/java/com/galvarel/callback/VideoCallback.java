/*
 * Listener for a video's load, show, click and close, where the close tells whether the reward was
 * earned.
 */
package com.galvarel.callback;

public interface VideoCallback {
    void onVideoShow();

    void onVideoShowFailed(String error);

    void onVideoClosed(boolean isReward);

    void onVideoClicked();

    void onVideoLoded(boolean isLoad);
}
