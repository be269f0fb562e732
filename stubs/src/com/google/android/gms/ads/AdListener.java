/* Ad service stand-in (the real ads SDK is not served here): no ad is ever served, every load fails. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
