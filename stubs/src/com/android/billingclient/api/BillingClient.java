/*
 * Billing stand-in (the store's billing service cannot be had here). It answers "not purchased"
 * to every purchase; only a test's own call to setPurchasedForTest records a confirmed purchase.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public class BillingClient {
    private static final Set<String> confirmedPurchases = new HashSet<>();

    public interface PurchaseListener {
        void onPurchaseResult(boolean purchased);
    }

    public static boolean isPurchased(String productId) {
        synchronized (confirmedPurchases) {
            return confirmedPurchases.contains(productId);
        }
    }

    /** Answers on the main thread with whether the product is purchased. */
    public static void launchPurchaseFlow(Activity activity, String productId, PurchaseListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseResult(isPurchased(productId)));
    }

    /** For tests only: records (or clears) a confirmed purchase. */
    public static void setPurchasedForTest(String productId, boolean purchased) {
        synchronized (confirmedPurchases) {
            if (purchased) confirmedPurchases.add(productId);
            else confirmedPurchases.remove(productId);
        }
    }
}
