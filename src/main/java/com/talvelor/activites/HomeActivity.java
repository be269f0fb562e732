/*
 * On a fresh start it adds the settings fragment; after recreation it takes the one the fragment
 * manager restored. Ad loading and the remove-ads purchase both act on that fragment and on
 * mInterstitialAd. Each resume reads the secure accessibility setting and keeps at most one prompt
 * on screen. Permission answers are passed on to the fragment.
 */
package com.talvelor.activites;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.talvelor.R;
import com.talvelor.background.Utils;
import com.talvelor.fragment.SettingsFragment;
import com.talvelor.services.MAccessibilityService;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * The launcher screen: hosts SettingsFragment, loads the ads while they are not removed, offers
 * the remove-ads purchase, and leads the user to the accessibility settings while the lock screen
 * service is off.
 */
public class HomeActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    /**
     * Null until an interstitial loads, and set back to null when loading fails or ads are bought,
     * so any code that shows it has to check for null first.
     */
    public InterstitialAd mInterstitialAd;
    private SettingsFragment settingsFragment;
    /**
     * Kept so that onResume does not open a second prompt while one is still showing.
     */
    private AlertDialog accessibilityDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);

        // A null bundle means a fresh start; after recreation the fragment manager has already
        // restored the fragment, and adding another would put two in the container.
        if (savedInstanceState == null) {
            settingsFragment = new SettingsFragment();
            // commitNow runs the transaction at once, so the fragment is attached before loadAd is
            // called below.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, settingsFragment).commitNow();
        } else {
            settingsFragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        }
        // Ads load only while the purchase is not confirmed: the fragment loads its banner, and
        // the interstitial arrives later through the callback.
        if (!Utils.isAdsRemoved(this)) {
            settingsFragment.loadAd();
            InterstitialAd.load(this, getString(R.string.ads_interstitial), new AdRequest.Builder().build(),
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                            mInterstitialAd = interstitialAd;
                        }

                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                            mInterstitialAd = null;
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so coming back from the settings without enabling the service
        // prompts again; the isShowing check keeps one dialog at a time.
        if (!isAccessibilityServiceEnabled() && (accessibilityDialog == null || !accessibilityDialog.isShowing())) {
            accessibilityDialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.enable_accessibility)
                    .setPositiveButton("Open settings", (d, w) ->
                            startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)))
                    .setNegativeButton("Later", null)
                    .show();
        }
    }

    private boolean isAccessibilityServiceEnabled() {
        // A colon-separated list of flattened component names, or null when no service is enabled.
        String enabled = Settings.Secure.getString(getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // The service's own component in the same flattened form, for comparison.
        String self = new ComponentName(this, MAccessibilityService.class).flattenToString();
        if (enabled == null) return false;
        // Each entry is unflattened and flattened again, so a short form with a leading dot
        // matches the full class name in self; entries that do not parse give null and are
        // skipped.
        for (String service : enabled.split(":")) {
            if (ComponentName.unflattenFromString(service) != null
                    && self.equals(ComponentName.unflattenFromString(service).flattenToString())) return true;
        }
        return false;
    }

    /** The fragment asks for permissions through this activity, so the answers go back to it. */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        settingsFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /** EasyPermissions' rationale dialog answers the activity, its host: the answers go on too. */
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        settingsFragment.onPermissionsGranted(requestCode, perms);
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        settingsFragment.onPermissionsDenied(requestCode, perms);
    }

    /** Buys "remove ads"; once the store confirms it, the ads go. */
    public void onRemoveAdButtonClicked() {
        // The callback gets true only for a completed purchase: the interstitial is dropped and
        // the banner is hidden for this session. False leaves both in place.
        BillingClient.launchPurchaseFlow(this, Utils.REMOVE_ADS, purchased -> {
            if (purchased) {
                mInterstitialAd = null;
                settingsFragment.hideAd();
                Toast.makeText(this, "Ads removed", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, "Not purchased: ads stay", Toast.LENGTH_LONG).show();
            }
        });
    }
}
