/*
 * Wraps the Android system services and settings behind the lock screen's control tiles: it reads
 * and changes their state and plays each tile's Lottie animation to match. An instance holds a
 * Context and a PrefManager built from it. Methods that take their own Context use it for the
 * system calls, while tile colours come from the held PrefManager and Constants. Several tile
 * methods pass an on/off state to drawState, which chooses the marker range and calls
 * setLottiViewState, which asks tileColorOf for the tint. The toggles for location, ringer mode,
 * auto-rotate and airplane mode write the setting first, and the first three then redraw their
 * tile.
 */
package com.talvelor.utils;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.core.content.ContextCompat;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.airbnb.lottie.LottieProperty;
import com.airbnb.lottie.SimpleColorFilter;
import com.airbnb.lottie.model.KeyPath;
import com.airbnb.lottie.value.LottieValueCallback;
import com.talvelor.R;
import com.talvelor.background.PrefManager;
import com.talvelor.services.MyService;

/**
 * Helpers of the lock screen and its control panel: system state read and written for the tiles,
 * the tile animations, and the unlock feedback.
 */
public class Utils {
    /**
     * Used for system services, Constants and MySettings lookups, and the system UI label lookup.
     */
    private final Context context;
    /**
     * Built once in the constructor; tileColorOf and getTile_color read the stored tile colours
     * from it.
     */
    private final PrefManager prefManager;

    public Utils(Context context) {
        this.context = context;
        prefManager = new PrefManager(context);
    }

    /** s without its last n characters; "" when it has no more than n. */
    public static String removeChars(String s, int n) {
        // Example: removeChars("12:30", 3) has length 5 > 3, so it returns substring(0, 2) = "12";
        // with n = 5 it returns "". s must not be null.
        return s.length() <= n ? "" : s.substring(0, s.length() - n);
    }

    /** Starts MyService in the foreground, or stops it. */
    public static void startForegroundService(boolean start, Activity activity) {
        // With no activity nothing is started or stopped.
        if (activity == null) return;
        Intent intent = new Intent(activity, MyService.class);
        // ContextCompat picks startForegroundService on Android O and above and startService
        // below; stopping uses the same explicit intent naming MyService.
        if (start) ContextCompat.startForegroundService(activity, intent);
        else activity.stopService(intent);
    }

    /**
     * Animates from the layout's current weight sum to the target over 250 ms; each frame calls
     * requestLayout so the children are measured again against the new sum.
     */
    public void animateViewWeightSum(LinearLayout layout, float weightSum) {
        ValueAnimator animator = ValueAnimator.ofFloat(layout.getWeightSum(), weightSum);
        animator.setDuration(250);
        animator.addUpdateListener(a -> {
            layout.setWeightSum((float) a.getAnimatedValue());
            layout.requestLayout();
        });
        animator.start();
    }

    /** Charging shows the battery in the tile colour. */
    public void setBatteryImage(LottieAnimationView view, boolean charging) {
        // Charging plays start to mid with the tint. Not charging uses start to start, so the view
        // settles on the first frame untinted.
        setLottiViewState(view, "start", charging ? "mid" : "start", charging);
    }

    /** Percent charged; from the last battery broadcast where the property is not supported. */
    public int getBatteryLevel() {
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        int level = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        // Integer.MIN_VALUE is taken to mean the capacity property is unsupported, which leads to
        // the broadcast fallback.
        if (level != Integer.MIN_VALUE) return level;
        // A null receiver registers nothing and returns the last sticky battery broadcast, or null
        // when there is none.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int scale = battery == null ? 0 : battery.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
        // Example: level 45 on scale 50 gives 45 * 100 / 50 = 90. With no broadcast or a scale of
        // 0 the result is 0, which also keeps the division from dividing by zero.
        return scale > 0 ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / scale : 0;
    }

    public boolean isSimPresent() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Only SIM_STATE_READY counts, so an absent, PIN-locked or otherwise unready SIM reports
        // false.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    public boolean isWifiOn(Context context) {
        // The manager comes from the application context of the passed Context, not from the held
        // one.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null && wifiManager.isWifiEnabled();
    }

    /** Wi-Fi state from a network state broadcast; the tile is redrawn from it. */
    public boolean isWifiOn(Intent intent, LottieAnimationView view) {
        NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // On means connected, not only enabled; a broadcast without network info counts as off.
        boolean on = info != null && info.isConnected();
        setWifiState(on, view);
        return on;
    }

    public void setWifiState(boolean on, LottieAnimationView view) {
        drawState(view, on);
    }

    /** True while do-not-disturb filters anything. */
    public boolean getDndState() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        int filter = nm.getCurrentInterruptionFilter();
        // ALL filters nothing and UNKNOWN is treated as off; PRIORITY, ALARMS and NONE all count
        // as on.
        return filter != NotificationManager.INTERRUPTION_FILTER_ALL && filter != NotificationManager.INTERRUPTION_FILTER_UNKNOWN;
    }

    public void getBoxBrightness(SeekBar seekBar, Context context) {
        // A missing brightness setting shows as progress 0.
        seekBar.setProgress(Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0));
    }

    public void setBrightness(int brightness, Context context) {
        // Settings.System writes need the write-settings permission; a refusal is thrown to the
        // caller because nothing here catches it.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, brightness);
    }

    public int getBrightMode(Context context) {
        // 0, the default, is the manual mode and 1 is automatic.
        return Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, 0);
    }

    /**
     * Plays the animation between two markers. The on state is tinted with the tile's colour and
     * marks the view selected; the off state drops the tint.
     */
    public void setLottiViewState(LottieAnimationView view, String fromMarker, String toMarker, boolean on) {
        // The selected state follows on, so state-based drawables of the view switch with the
        // tile.
        view.setSelected(on);
        // Repeat count 0 ends a loop started by setLottiViewLoopAnimation, so the view plays the
        // range once.
        view.setRepeatCount(0);
        // true makes the range end at the start frame of the to-marker, so "start" to "start"
        // holds one frame.
        view.setMinAndMaxFrame(fromMarker, toMarker, true);
        // A null filter, not a null callback: Lottie keeps the last filter when the callback goes.
        view.addValueCallback(new KeyPath("**"), LottieProperty.COLOR_FILTER,
                new LottieValueCallback<>(on ? new SimpleColorFilter(tileColorOf(view)) : null));
        view.playAnimation();
    }

    public void setLottiViewLoopAnimation(LottieAnimationView view, String fromMarker, String toMarker) {
        view.setMinAndMaxFrame(fromMarker, toMarker, true);
        // Loops until setLottiViewState sets the repeat count back to 0.
        view.setRepeatCount(LottieDrawable.INFINITE);
        view.playAnimation();
    }

    private int tileColorOf(LottieAnimationView view) {
        // The torch tile has its own colour, Wi-Fi and Bluetooth share the Wi-Fi colour, and every
        // other tile uses getTile_color.
        if (view.getId() == R.id.torch_iv) return prefManager.getTorchDefaultColor();
        if (view.getId() == R.id.wifi_iv || view.getId() == R.id.bluetooth_iv) return prefManager.getWifiDefaultColor();
        return getTile_color();
    }

    private void drawState(LottieAnimationView view, boolean on) {
        // Example: Wi-Fi turning on plays start to mid tinted; turning off plays mid to end
        // untinted.
        if (on) setLottiViewState(view, "start", "mid", true);
        else setLottiViewState(view, "mid", "end", false);
    }

    public String getHotspotLabel() {
        // Each label is looked up by its name among the system UI's strings, with an English
        // fallback.
        return systemUiLabel("quick_settings_hotspot_label", "Hotspot");
    }

    public String getWifiLabel() {
        return systemUiLabel("quick_settings_wifi_label", "Wi-Fi");
    }

    public String getBlueToothLabel() {
        return systemUiLabel("quick_settings_bluetooth_label", "Bluetooth");
    }

    public String getDataLabel() {
        return systemUiLabel("quick_settings_cellular_detail_title", "Mobile data");
    }

    public String getAirPlaneLabel() {
        return systemUiLabel("airplane_mode", "Airplane mode");
    }

    /** A quick-settings tile's label as the system UI names it, or the fallback. */
    private String systemUiLabel(String name, String fallback) {
        try {
            // A missing package throws NameNotFoundException and is caught below, so the fallback
            // is returned.
            android.content.res.Resources res = context.getPackageManager().getResourcesForApplication("com.android.systemui");
            int id = res.getIdentifier(name, "string", "com.android.systemui");
            // getIdentifier returns 0 for an unknown name, which also leads to the fallback.
            if (id != 0) return res.getString(id);
        } catch (Exception ignored) {
        }
        return fallback;
    }

    public boolean isHotspotOn(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Calls the hidden isWifiApEnabled by reflection. A missing method, a refused call or
            // a null result ends in the catch and reports false.
            return (Boolean) WifiManager.class.getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    public void mobilecheack(Context context, LottieAnimationView view) {
        // The global "mobile_data" setting is on only when it equals 1; a missing value counts as
        // off.
        drawState(view, Settings.Global.getInt(context.getContentResolver(), "mobile_data", 0) == 1);
    }

    /**
     * Switches location on or off. Returns false when the system refused and the location settings
     * were opened instead.
     */
    public boolean toggleLocation(Context context, LottieAnimationView view) {
        try {
            // Any mode other than off is switched off, and off becomes high accuracy. Secure
            // settings need a system-granted permission, so the write can throw SecurityException.
            Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    isLocationOn(context) ? Settings.Secure.LOCATION_MODE_OFF : Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        } catch (SecurityException e) {
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may be a service rather than an
            // activity.
            context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return false;
        }
        // The tile is redrawn from the setting read back, not from the value just written.
        gpsstate(context, view);
        return true;
    }

    private boolean isLocationOn(Context context) {
        // A missing setting counts as off.
        return Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF) != Settings.Secure.LOCATION_MODE_OFF;
    }

    public void gpsstate(Context context, LottieAnimationView view) {
        drawState(view, isLocationOn(context));
    }

    /**
     * With change, cycles the ringer mode normal, vibrate, silent; that throws without
     * do-not-disturb access. The tile shows on for normal and vibrate.
     */
    public void changeSoundMode(Context context, boolean change, LottieAnimationView view) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (change) {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The check runs before any change, so a refusal leaves the ringer mode as it was;
            // callers must catch the exception.
            if (!nm.isNotificationPolicyAccessGranted())
                throw new SecurityException("No do-not-disturb access");
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                    break;
                // Silent, and any mode not listed, goes back to normal: normal to vibrate to
                // silent to normal.
                default:
                    audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
            }
        }
        // Without change this only redraws; vibrate still shows as on.
        drawState(view, audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT);
    }

    public boolean isAirplaneModeOn(Context context) {
        // Any non-zero value counts as on.
        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    public boolean isAirplaneModeOn(Context context, LottieAnimationView view) {
        boolean on = isAirplaneModeOn(context);
        drawState(view, on);
        return on;
    }

    /** Flips airplane mode; only allowed to system apps, or below Android Q. */
    public void modifyAirplanemode(Context context) {
        try {
            // Exceptions, including a refused write, are swallowed: the setting stays as it was,
            // the caller gets no signal, and the tile is not redrawn here.
            boolean on = !isAirplaneModeOn(context);
            Settings.Global.putInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
            // The broadcast carries the new value in the "state" extra.
            context.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on));
        } catch (Exception ignored) {
        }
    }

    /** The wallpaper's colour when material colour is on, else the chosen tile colour. */
    public int getTile_color() {
        // With material colour on, the wallpaper colour from Constants wins over the stored tile
        // colour.
        return Constants.isUseMaterialColor(context) ? Constants.getWallpaperColor(context) : prefManager.getDefaultColor();
    }

    public void isBluetoothOn(LottieAnimationView view) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // A null adapter, on a device without Bluetooth, shows as off.
        drawState(view, adapter != null && adapter.isEnabled());
    }

    /** Flips auto-rotate and redraws the tile. */
    public void isAutoRotateOn(Context context, LottieAnimationView view) {
        boolean on = !Constants.isRotationOn(context);
        // The write needs the write-settings permission; if it throws, the tile is not redrawn.
        Settings.System.putInt(context.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, on ? 1 : 0);
        // Draws the new value without reading the setting back.
        drawState(view, on);
    }

    public void playSound() {
        // The click sound plays only when the unlock sound setting is on.
        if (MySettings.getSound(context)) {
            ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).playSoundEffect(AudioManager.FX_KEY_CLICK);
        }
    }

    public void vibrate() {
        // A 50 ms buzz, only when vibration is enabled in MySettings.
        if (MySettings.getVibrate(context)) {
            ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(50);
        }
    }

    public Bitmap getBitmapFromByteArray(byte[] bytes) {
        // Null bytes give null, and decodeByteArray also returns null for data it cannot decode.
        return bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }
}
