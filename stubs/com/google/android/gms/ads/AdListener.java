// Stand-in for the Google Mobile Ads listener (com.google.android.gms.ads.AdListener): only the
// callbacks the app overrides, both empty by default.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
