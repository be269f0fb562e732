/*
 * Shows a two-button rating prompt over the given activity.
 */
package com.talvelor.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/** Asks for a rating; "Rate" opens this app's store page and stops the asking. */
public class RatingDialog {
    private final Activity activity;

    public RatingDialog(Activity activity) {
        // Kept for the dialog's lifetime, because the dialog needs a running activity rather than
        // just any context.
        this.activity = activity;
    }

    public void showDialog() {
        new AlertDialog.Builder(activity)
                .setTitle("Enjoying the lock screen?")
                .setMessage("Please rate it in the store.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    // Cleared before the store is opened, so asking stops even when no store app
                    // is installed.
                    Constants.setRatingDailoge(activity, false);
                    try {
                        // The market scheme is opened by an installed store app; with none,
                        // startActivity throws ActivityNotFoundException, which is caught below.
                        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + activity.getPackageName())));
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(activity, "No store app found", Toast.LENGTH_LONG).show();
                    }
                })
                .setNegativeButton("Later", (dialog, which) -> dialog.dismiss())
                .show();
    }
}
