/*
 * Wraps one native ad view so it can be handed around and read back.
 */
package com.talvelor.adaptar;

import com.google.android.gms.ads.nativead.NativeAdView;

public class NativeAdViewHolder {
    private final NativeAdView adView;

    public NativeAdViewHolder(NativeAdView adView) {
        this.adView = adView;
    }

    public NativeAdView getAdView() {
        return adView;
    }
}
