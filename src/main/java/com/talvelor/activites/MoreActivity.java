/*
 * Opens the store's listing of the publisher's apps and finishes at once; the activity has no
 * layout of its own.
 */
package com.talvelor.activites;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

/** "More apps": opens the store's listing of the publisher's apps. */
public class MoreActivity extends Activity {
    static final String PUBLISHER_APPS = "market://search?q=pub:Talvelor";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PUBLISHER_APPS)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No store app found", Toast.LENGTH_LONG).show();
        }
        // The activity finishes whether or not the store opened, so nothing of it stays on the
        // back stack.
        finish();
    }
}
