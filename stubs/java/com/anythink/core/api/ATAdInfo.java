// Stand-in for the ad SDK's ATAdInfo: what was shown, for the listeners.
package com.anythink.core.api;

public class ATAdInfo {
    private final String placementId;

    public ATAdInfo(String placementId) {
        this.placementId = placementId;
    }

    public String printInfo() {
        return "ATAdInfo{placementId=" + placementId + "}";
    }
}
