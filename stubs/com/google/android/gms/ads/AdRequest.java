/*
 * Stand-in for Google Play Services' ad request, which is not served: it carries nothing, and the
 * stand-in AdView and InterstitialAd only log that they were asked to load one.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
