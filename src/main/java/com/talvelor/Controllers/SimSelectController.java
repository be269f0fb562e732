/*
 * Produces a text label for the SIM behind the default data subscription, and falls back to fixed
 * labels when the permission, the subscription or its name is missing.
 */
package com.talvelor.Controllers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import androidx.core.content.ContextCompat;

public class SimSelectController {
    private final Context context;

    public SimSelectController(Context context) {
        this.context = context;
    }

    /**
     * "No Permission" without phone-state permission, "Sim 1" when the default (first) SIM is in
     * use, else the active SIM's name.
     */
    public String getActiveSim() {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return "No Permission";
        SubscriptionManager sm = (SubscriptionManager) context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        // A missing subscription manager, or no active subscription for the default data id,
        // leaves info null.
        SubscriptionInfo info = sm == null ? null : sm.getActiveSubscriptionInfo(SubscriptionManager.getDefaultDataSubscriptionId());
        // Slot index 0 is the first slot and a negative index means no slot, so both give the
        // fixed label, as does a null name; a subscription in slot 1 returns its display name.
        if (info == null || info.getSimSlotIndex() <= 0 || info.getDisplayName() == null) return "Sim 1";
        return info.getDisplayName().toString();
    }
}
