/*
 * Exercises the control panel that opens over the lock screen. The @Before hook gives the device a
 * flash camera, connects the accessibility service, shows the lock screen and swipes down so
 * statusBarView is open for every test. Tiles are pressed by id and checked through what they
 * change: the camera torch, secure and system settings, ringer mode and stream volume, the global
 * actions and intents the service records, or the selected flag of their icons. Write-settings
 * access is granted or denied through AppOpsManager, and the error text counts only while visible.
 */
package com.talvelor;

import android.accessibilityservice.AccessibilityService;
import android.app.AlarmManager;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.SeekBar;
import android.widget.TextView;

import com.talvelor.background.WallpapersCategoryActivity;
import com.talvelor.services.MAccessibilityService;
import com.talvelor.utils.Constants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSubscriptionManager;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * There is no class-level GraphicsMode; only the pixel test asks for native drawing.
 */
@RunWith(RobolectricTestRunner.class)
public class PanelTest {
    private final android.app.Application app = Host.app();
    private MAccessibilityService service;
    private View panel;

    /** The lock screen shows, and a swipe down on it opens the control panel. */
    @Before
    public void openPanel() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // CameraCharacteristics is built by reflection from empty metadata because its constructor
        // is not public; the torch tile later sets torch mode on this camera "0".
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0",
                CameraCharacteristics.class.getDeclaredConstructor(android.hardware.camera2.impl.CameraMetadataNative.class)
                        .newInstance(new android.hardware.camera2.impl.CameraMetadataNative()));
        service = Host.connectAccessibility();
        // The lock screen is shown directly, with no screen-off broadcast and no MyService.
        service.showHideLockScreen(true);
        View root = Host.layout(Host.lockScreen(service));
        // Swiping from 20 to 420 over lock_main opens the panel, which is kept in panel for the
        // tests.
        Host.swipe(root.findViewById(R.id.lock_main), 20, 420);
        panel = service.statusBarView;
    }

    private void allowWriteSettings(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private boolean on(int iconId) {
        // A tile's icon is selected while its feature is on.
        return panel.findViewById(iconId).isSelected();
    }

    private String error() {
        TextView error = panel.findViewById(R.id.error_text);
        // Null while the error view is not visible, so comparing it with a message fails unless
        // the error is actually shown.
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    @Test
    public void swipeDownOpensAndSwipeUpClosesThePanel() {
        assertEquals(View.VISIBLE, panel.getVisibility());
        // An upward swipe on the panel's top area hides it but leaves the lock screen in place.
        Host.swipe(panel.findViewById(R.id.controlPanel_one_parent), 600, 200);
        assertEquals(View.GONE, panel.getVisibility());
        assertTrue("still locked", Host.locked(service));
    }

    @Test
    public void wifiHandsItsLabelAndPanelToTheSystemAndLongPressOpensSettings() {
        Host.click(panel, R.id.wifi_ll);
        // The Wi-Fi tile records its label and the Wi-Fi panel intent on the service and performs
        // the quick-settings global action. After 500 ms the same panel intent is expected to be
        // started.
        assertEquals("Wi-Fi", service.buttonName);
        assertEquals(Settings.Panel.ACTION_WIFI, service.launchIntent.getAction());
        assertTrue(shadowOf(service).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_QUICK_SETTINGS));
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(Settings.Panel.ACTION_WIFI, shadowOf(app).getNextStartedActivity().getAction());

        // A long press instead unlocks and opens the full Wi-Fi settings screen.
        panel.findViewById(R.id.wifi_ll).performLongClick();
        ShadowLooper.idleMainLooper();
        assertFalse("unlocked", Host.locked(service));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void expandSystemPanelPressesTheNamedTile() {
        // A fake window tree with one clickable child described as "Bluetooth, off". After 500 ms
        // the Bluetooth tile must click that node and start no activity.
        AccessibilityNodeInfo root = AccessibilityNodeInfo.obtain();
        AccessibilityNodeInfo tile = AccessibilityNodeInfo.obtain();
        tile.setContentDescription("Bluetooth, off");
        tile.setClickable(true);
        shadowOf(root).addChild(tile);
        shadowOf(service).setRootInActiveWindow(root);
        Host.click(panel, R.id.bluetooth_ll);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(shadowOf(tile).getPerformedActions().contains(AccessibilityNodeInfo.ACTION_CLICK));
        assertNull("no settings screen", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otherSystemPanelTilesHandOverWithTheirLabels() {
        // Each row holds the tile id as a string, the expected label and the expected intent
        // action; the id is parsed back before the click.
        String[][] tiles = {{"" + R.id.airplane_ll, "Airplane mode", Settings.Panel.ACTION_INTERNET_CONNECTIVITY},
                {"" + R.id.data_ll, "Mobile data", Settings.Panel.ACTION_INTERNET_CONNECTIVITY},
                {"" + R.id.hotspot_ll, "Hotspot", Intent.ACTION_MAIN}};
        for (String[] tile : tiles) {
            Host.click(panel, Integer.parseInt(tile[0]));
            assertEquals(tile[1], service.buttonName);
            assertEquals(tile[2], service.launchIntent.getAction());
        }
    }

    @Test
    public void torchLocationRotationAndSoundTilesChangeTheSystemState() {
        // Location starts off, so the first click must turn it on and the second off, with the
        // icon's selected flag following each time.
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Host.click(panel, R.id.torch_ll);
        assertTrue(shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getTorchMode("0"));
        assertTrue(on(R.id.torch_iv));
        Host.click(panel, R.id.torch_ll);
        assertFalse(on(R.id.torch_iv));

        for (int i = 0; i < 2; i++) {
            Host.click(panel, R.id.location_ll);
            boolean located = Settings.Secure.getInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, 0) != 0;
            assertEquals(i == 0, located);
            assertEquals(located, on(R.id.location_iv));
        }

        // The rotation tile needs write-settings access to take effect.
        allowWriteSettings(true);
        Host.click(panel, R.id.rotate_ll);
        assertTrue(Constants.isRotationOn(app));
        assertTrue(on(R.id.rotate_iv));

        // With notification policy access granted, the sound tile steps the ringer from normal to
        // vibrate, then to silent, where its icon is no longer selected.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Host.click(panel, R.id.sound_ll);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        Host.click(panel, R.id.sound_ll);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertFalse(on(R.id.sound_iv));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aTileTurnedOffIsDrawnInItsOwnColourAgain() {
        View torch = panel.findViewById(R.id.torch_iv);
        Host.click(panel, R.id.torch_ll);
        // The centre pixel is expected to be #673ab7 while the torch is on and rgb(96, 124, 140)
        // once it is off again.
        assertEquals(Color.parseColor("#673ab7"), pixel(torch));
        Host.click(panel, R.id.torch_ll);
        assertEquals(Color.rgb(96, 124, 140), pixel(torch));
    }

    /** The middle pixel of the view as drawn once its animation has run. */
    private int pixel(View view) {
        // Two seconds let any animation finish, and the lock screen is laid out again before
        // drawing. The view must have a non-zero size, or createBitmap throws.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Host.layout(Host.lockScreen(service));
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        return drawn.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }

    @Test
    public void autoBrightnessFlipsTheMode() {
        allowWriteSettings(true);
        // With write access granted, one click sets the brightness mode to automatic and selects
        // its icon.
        Host.click(panel, R.id.auto_brightness_ll);
        assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC,
                Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0));
        assertTrue(on(R.id.auto_brightness_iv));
    }

    @Test
    public void settingsAndBackgroundTilesUnlockAndOpenTheirScreens() {
        Host.click(panel, R.id.settings_ll);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // After 300 ms the system settings screen must have started and the lock screen gone.
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        assertFalse(Host.locked(service));

        service.showHideLockScreen(true);
        // Unlocking leaves the panel hidden, so the test restores the lock screen and makes the
        // panel visible by hand before trying the next tile.
        panel.setVisibility(View.VISIBLE);
        Host.click(panel, R.id.background_ll);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(WallpapersCategoryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(Host.locked(service));
    }

    @Test
    public void withoutPermissionsTheErrorTextSaysWhatToAllow() {
        // With write-settings denied, the rotation tile and the brightness slider both show the
        // control-centre message; the sound tile, lacking notification policy access, shows the
        // notification-permission message.
        allowWriteSettings(false);
        Host.click(panel, R.id.rotate_ll);
        assertEquals(app.getString(R.string.enable_control_center_options), error());
        ((SeekBar) panel.findViewById(R.id.brighness_seek_bar)).setProgress(100);
        assertEquals(app.getString(R.string.enable_control_center_options), error());
        Host.click(panel, R.id.sound_ll);
        assertEquals(app.getString(R.string.enable_notification_permission), error());
    }

    @Test
    public void slidersWriteBrightnessAndVolumeAndVolumeFollowsOutsideChanges() {
        allowWriteSettings(true);
        ((SeekBar) panel.findViewById(R.id.brighness_seek_bar)).setProgress(200);
        assertEquals(200, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = panel.findViewById(R.id.sound_seek_bar);
        volume.setProgress(5);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // An outside change to volume 3 plus a change notice on the system settings URI is
        // expected to move the slider to 3 after idling.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        app.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        ShadowLooper.idleMainLooper();
        assertEquals(3, volume.getProgress());
    }

    @Test
    public void statusRowsFollowTheBroadcasts() {
        // Battery at 77, Wi-Fi on, priority-only interruptions and an alarm an hour ahead,
        // followed by a battery broadcast whose status is charging.
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE)).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 77);
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(true);
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY);
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).setAlarmClock(
                new AlarmManager.AlarmClockInfo(System.currentTimeMillis() + 3600_000, null),
                android.app.PendingIntent.getActivity(app, 0, new Intent(), android.app.PendingIntent.FLAG_IMMUTABLE));
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        ShadowLooper.idleMainLooper();
        // Each status row exists twice, as an unsuffixed id and an "_2" copy, and both must show
        // the same state.
        for (String suffix : new String[]{"", "_2"}) {
            assertEquals("77%", ((TextView) panel.findViewById(id("battery_level_tv" + suffix))).getText().toString());
            assertTrue("charging", panel.findViewById(id("top_battery_iv" + suffix)).isSelected());
            for (String icon : new String[]{"top_wifi_iv", "top_dnd_iv", "top_alarm_iv"}) {
                assertEquals(icon + suffix, View.VISIBLE, panel.findViewById(id(icon + suffix)).getVisibility());
            }
        }
        // Without READ_PHONE_STATE the network label is hidden. Once granted, with subscription 2
        // in SIM slot 1 named "Carrier B" as default data, a plain battery broadcast must refresh
        // it.
        assertEquals("no phone-state permission hides the label", View.INVISIBLE, panel.findViewById(R.id.network_tv).getVisibility());
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
        shadowOf((SubscriptionManager) app.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).setDisplayName("Carrier B").buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(2);
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        ShadowLooper.idleMainLooper();
        // That broadcast carries no charging status, so the battery icon is no longer selected.
        assertFalse(panel.findViewById(R.id.top_battery_iv).isSelected());
        assertEquals("the second SIM is named", "Carrier B", ((TextView) panel.findViewById(R.id.network_tv)).getText().toString());
        assertEquals(View.VISIBLE, panel.findViewById(R.id.network_tv).getVisibility());
    }

    private int id(String name) {
        // Lookup by name lets the loops build suffixed ids as strings.
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    @Test
    public void systemActionRequestsPerformTheGlobalActionAndAcknowledge() {
        // Each request action must lead to exactly one global action, in send order, and to one
        // acknowledgement broadcast with the given action, three in total.
        app.sendBroadcast(new Intent("com.system.request.lock.screen"));
        app.sendBroadcast(new Intent("com.system.request.screen.shot"));
        app.sendBroadcast(new Intent("com.system.request.power.dialog"));
        ShadowLooper.idleMainLooper();
        assertEquals("each once", java.util.Arrays.asList(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN,
                AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT, AccessibilityService.GLOBAL_ACTION_POWER_DIALOG),
                shadowOf(service).getGlobalActionsPerformed());
        assertEquals(3, shadowOf(app).getBroadcastIntents().stream().filter(i -> "xxx.yyy.zzz.ok".equals(i.getAction())).count());
    }
}
