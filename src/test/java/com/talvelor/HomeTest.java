/*
 * Robolectric tests of the home screen: the rows it shows, the screens they open, the lock
 * switch's control of MyService, the notification permission flow, the preview, interstitial ads
 * and the remove-ads purchase. Tests that go through home() enable the accessibility service
 * before launch, so home opens without its accessibility prompt. Of the others, one checks that
 * prompt and one starts MoreActivity directly. The remove-ads purchase is set through
 * BillingClient's test setter, and noPurchase clears it after each test.
 */
package com.talvelor;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ToggleButton;

import com.android.billingclient.api.BillingClient;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.talvelor.activites.ChangeWallpaperActivity;
import com.talvelor.activites.CustomizeLockActivity;
import com.talvelor.activites.HomeActivity;
import com.talvelor.activites.MoreActivity;
import com.talvelor.activites.SecurityOptionsActivity;
import com.talvelor.background.Utils;
import com.talvelor.services.MAccessibilityService;
import com.talvelor.services.MyService;
import com.talvelor.utils.Constants;
import com.talvelor.utils.MySettings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final android.app.Application app = Host.app();

    @After
    public void noPurchase() {
        // Clears the purchase so a test that set it does not change what the next test sees.
        BillingClient.setPurchasedForTest(Utils.REMOVE_ADS, false);
    }

    private HomeActivity home() {
        Host.enableAccessibility();
        return Host.launchHome();
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void homeShowsTheSettingsRows() {
        View root = root(home());
        int[] rows = {R.id.rl_preview, R.id.toggle_enableLock, R.id.rl_securityOptions, R.id.rl_customizeLock,
                R.id.rl_changeWallpaper, R.id.rl_removeAds, R.id.rl_moreApps};
        // Each of the seven rows is visible on a home opened with the service enabled.
        for (int row : rows) assertEquals(View.VISIBLE, root.findViewById(row).getVisibility());
    }

    @Test
    public void withTheServiceOffHomeLeadsToTheAccessibilitySettings() {
        // The accessibility service is not enabled here, so home opens with its prompt dialog.
        HomeActivity home = Host.launchHome();
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The prompt's positive button opens the system accessibility settings.
        assertEquals(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    @Test
    public void lockToggleStartsAndStopsTheForegroundService() {
        HomeActivity home = home();
        Host.click(root(home), R.id.toggle_enableLock);
        // Turning the lock on stores both the lock screen flag and the control flag.
        assertTrue(MySettings.getLockscreen(app));
        assertTrue(Constants.getControlEnabled(app));
        MyService service = Host.runStartedMyService();
        assertNotNull("MyService started", service);
        // The started service has posted a foreground notification.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Host.click(root(home), R.id.toggle_enableLock);
        assertFalse(MySettings.getLockscreen(app));
        // Turning the lock off stops MyService by an intent naming its class.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withNotificationsOffThePermissionPanelAsks() {
        // Notifications are switched off for the app, so the lock switch must ask for them first.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        HomeActivity home = home();
        ToggleButton toggle = home.findViewById(R.id.toggle_enableLock);
        Host.click(root(home), R.id.toggle_enableLock);
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_notiPermission).getVisibility());
        // Instead of starting the service, the switch opens the permission panel.
        assertNull("no service without notifications", shadowOf(app).getNextStartedService());
        Host.click(root(home), R.id.tv_cancel);
        assertEquals(View.GONE, home.findViewById(R.id.rl_notiPermission).getVisibility());
        // Cancel hides the panel and leaves the switch unchecked.
        assertFalse(toggle.isChecked());

        Host.click(root(home), R.id.toggle_enableLock);
        Host.click(root(home), R.id.tv_agree);
        ShadowActivity.PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Agree requests POST_NOTIFICATIONS with request code 17.
        assertEquals(17, request.requestCode);
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0]);
        // The rationale flag is set before the denial; the third attempt below then shows a
        // rationale dialog.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        // The permission result is passed in by hand as a denial.
        home.onRequestPermissionsResult(17, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(toggle.isChecked());

        Host.click(root(home), R.id.toggle_enableLock);
        Host.click(root(home), R.id.tv_agree);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("the rationale's Cancel is a denial", toggle.isChecked());
    }

    @Test
    public void previewShowsTheLockScreenOnlyWhenItIsOn() {
        HomeActivity home = home();
        MAccessibilityService service = Host.connectAccessibility();
        Host.click(root(home), R.id.rl_preview);
        // With the lock off, preview only shows a toast and attaches nothing.
        assertEquals("Enable Lock Screen!", ShadowToast.getTextOfLatestToast());
        assertFalse(Host.locked(service));
        Host.click(root(home), R.id.toggle_enableLock);
        // The started service has to run before preview can show the lock screen.
        Host.runStartedMyService();
        Host.click(root(home), R.id.rl_preview);
        assertTrue(Host.locked(service));
    }

    @Test
    public void rowsOpenTheirScreensAndTheLoadedInterstitial() {
        HomeActivity home = home();
        // An array so the anonymous subclass below can change the count.
        int[] shows = {0};
        // Replaces the loaded ad with one that only counts its show calls.
        home.mInterstitialAd = new InterstitialAd() {
            @Override
            public void show(Activity activity) {
                shows[0]++;
            }
        };
        Object[][] rows = {{R.id.rl_securityOptions, SecurityOptionsActivity.class}, {R.id.rl_customizeLock, CustomizeLockActivity.class},
                {R.id.rl_changeWallpaper, ChangeWallpaperActivity.class}, {R.id.rl_moreApps, MoreActivity.class}};
        for (Object[] row : rows) {
            Host.click(root(home), (Integer) row[0]);
            // Each row starts the activity listed next to it.
            assertEquals(((Class<?>) row[1]).getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        }
        // Only the security and customize rows show the interstitial; wallpaper and more apps do
        // not.
        assertEquals("security and customize show the interstitial", 2, shows[0]);
        BillingClient.setPurchasedForTest(Utils.REMOVE_ADS, true);
        Host.click(root(home), R.id.rl_securityOptions);
        // After the purchase the security row opens its screen without showing the ad.
        assertEquals("not once ads are removed", 2, shows[0]);
    }

    @Test
    public void theAdStandInNeverLoads() {
        HomeActivity home = home();
        // Three seconds of main looper time pass without an interstitial being loaded.
        ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS);
        assertNull(home.mInterstitialAd);
        // The ad placeholder stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.fl_adplaceholder).getVisibility());
    }

    @Test
    public void removeAdsIsNotPurchasedUntilTheStoreConfirms() {
        HomeActivity home = home();
        Host.click(root(home), R.id.rl_removeAds);
        // Without a confirmed purchase the tap only shows a toast, and ads stay on.
        assertEquals("Not purchased: ads stay", ShadowToast.getTextOfLatestToast());
        assertFalse(Utils.isAdsRemoved(app));
        assertEquals(View.VISIBLE, home.findViewById(R.id.fl_adplaceholder).getVisibility());

        BillingClient.setPurchasedForTest(Utils.REMOVE_ADS, true);
        Host.click(root(home), R.id.rl_removeAds);
        assertEquals("Ads removed", ShadowToast.getTextOfLatestToast());
        // Once the store reports the purchase, the flag is stored and the ad placeholder is
        // hidden.
        assertTrue(Utils.isAdsRemoved(app));
        assertEquals(View.GONE, home.findViewById(R.id.fl_adplaceholder).getVisibility());
    }

    @Test
    public void moreAppsOpensThePublishersListing() {
        Activity more = Host.start(new Intent(app, MoreActivity.class));
        Intent store = shadowOf(more).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // MoreActivity opens a store search for the publisher and finishes itself.
        assertTrue(store.getData().toString().startsWith("market://search?q=pub:"));
        assertTrue(more.isFinishing());

        // With activity checks on, starting an activity that nothing can handle throws, so the
        // next launch finds no store app and shows a toast.
        shadowOf(app).checkActivities(true);
        Host.start(new Intent(app, MoreActivity.class));
        assertEquals("No store app found", ShadowToast.getTextOfLatestToast());
    }
}
