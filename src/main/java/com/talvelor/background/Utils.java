package com.talvelor.background;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;

/** Helpers of the wallpaper screens and the remove-ads purchase. */
public class Utils {
    /** Product id of the remove-ads purchase. */
    public static final String REMOVE_ADS = "remove_ads";
    /** FullScreenViewActivity creates one; every helper here is static. */
    public Utils(Activity activity) {
    }

    /** True only once the store has confirmed the remove-ads purchase. */
    public static boolean isAdsRemoved(Context context) {
        return BillingClient.isPurchased(REMOVE_ADS);
    }
}
