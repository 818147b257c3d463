// Stand-in for the AdMob SDK entry point: initialisation only logs; nothing is sent.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
        Log.i("MobileAds", "initialize (stand-in, no ads): " + appId);
    }
}
