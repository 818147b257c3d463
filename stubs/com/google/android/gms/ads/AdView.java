// Stand-in for the AdMob banner view: an empty frame; loadAd only logs and loads nothing.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Unlike AdMob, no ad loads or fails here, so the stored listener is never called.
     */
    public void loadAd(AdRequest request) {
        Log.i("AdView", "loadAd (stand-in, nothing loaded): " + adUnitId + " " + adSize);
    }

    public void destroy() {
        adListener = null;
    }
}
