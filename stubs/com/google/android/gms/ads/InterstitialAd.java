/*
 * Stand-in for Google Play Services' interstitial ad, which is not served: it logs each ad request
 * and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest adRequest) {
        Log.i("InterstitialAd", "loadAd");
    }
}
