package com.fsn.cauly;

import android.app.Activity;

/**
 * Stand-in for the Cauly ad SDK, an ad service that is not here: every request is answered at once
 * that no ad is available, so nothing is ever shown.
 */
public class CaulyInterstitialAd {
    private CaulyInterstitialAdListener listener;

    public void setAdInfo(CaulyAdInfo adInfo) {
    }

    public void setInterstialAdListener(CaulyInterstitialAdListener listener) {
        this.listener = listener;
    }

    public void requestInterstitialAd(Activity activity) {
        if(this.listener != null) {
            this.listener.onFailedToReceiveInterstitialAd(this, -1, "no ad available");
        }
    }

    public void show() {
    }
}
