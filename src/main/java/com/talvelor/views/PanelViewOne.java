/*
 * Builds and drives the first page of a control-center panel shown by an accessibility service:
 * quick-setting tiles, brightness and volume sliders, and two rows of status icons. The
 * constructor reads brightness limits and tracks torch state. initView must then run once to look
 * up the views, attach click and slider listeners, register two broadcast receivers and a settings
 * observer, and paint every tile through updateButtonStates. After that, broadcasts and settings
 * changes refresh the icons, and on Android Q and later several tiles store an intent and a label
 * on the service instead of changing the setting themselves. doCleanUp undoes the registrations,
 * and every method that casts the context needs it to be the MAccessibilityService.
 */
package com.talvelor.views;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.talvelor.Controllers.AlarmsController;
import com.talvelor.Controllers.NFCController;
import com.talvelor.Controllers.WifiController;
import com.talvelor.R;
import com.talvelor.background.WallpapersCategoryActivity;
import com.talvelor.services.MAccessibilityService;
import com.talvelor.services.OnPanelItemClickListner;
import com.talvelor.utils.Constants;
import com.talvelor.utils.Utils;

import java.util.List;

public class PanelViewOne {
    /**
     * Root view passed to the constructor; tiles and sliders are looked up from it, while status
     * icons and the error text are looked up through the service's own statusBarView field
     * instead.
     */
    private final View statusBarView;
    /**
     * Each animation is loaded once and shared by every view the start*Animations methods start it
     * on.
     */
    private final Animation fadeinAnim;
    private final Animation fadeinAndScaleUp;
    private final Animation fadeoutAnim;
    public Utils utils;
    /**
     * Tile rows whose weightSum setFullExpand animates; assigned in initView.
     */
    LinearLayout controlPanel_one_top_ll;
    LinearLayout controlPanel_one_mid_ll;
    LinearLayout controlPanel_one_bottom_ll;
    /**
     * Slider range is 0 to maxBrightness, set in initView.
     */
    AppCompatSeekBar brighness_seek_bar;
    AppCompatSeekBar sound_seek_bar;
    OnPanelItemClickListner onPanelItemClickListner;
    /**
     * Mirrors the torch state. The torch callback sets it on any change, and turnFlashOnOff sets
     * it after each successful toggle; isFlashOn() reads it to pick the icon frames.
     */
    boolean isFlashOn = false;
    /**
     * Brightness limits filled by getMaxMinBrightness during construction, before initView sizes
     * the slider.
     */
    int minBrightness;
    int maxBrightness;
    /**
     * Starts false and changes only when a NETWORK_STATE_CHANGED broadcast reaches mInfoReceiver;
     * updateButtonStates paints the Wi-Fi tile from this cached value.
     */
    boolean isWifiOn;
    /**
     * Set from the battery status extra; charging and full both count, so a full battery still
     * gets the charging image.
     */
    boolean isCharging = false;
    private CameraManager mCameraManager;
    private CameraManager.TorchCallback torchCallback;
    private String mCameraId;
    /**
     * Lottie icons assigned in initView; Utils draws their state by playing marker ranges, start
     * to mid for on and mid to end for off.
     */
    private LottieAnimationView wifi_iv;
    private LottieAnimationView sound_iv;
    private LottieAnimationView rotate_iv;
    private LottieAnimationView bluetooth_iv;
    private LottieAnimationView data_iv;
    private LottieAnimationView location_iv;
    private LottieAnimationView airplane_iv;
    private LottieAnimationView flash_iv;
    private LottieAnimationView hotspot_iv;
    private LottieAnimationView auto_brightness_iv;
    /**
     * Receives only broadcasts sent through LocalBroadcastManager inside this process, registered
     * in initView, and forwards them to the service: notification list updates go to its lock
     * screen view, and the other two actions show or hide the lock screen.
     */
    BroadcastReceiver notiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                // The action ends with this app's package name, so the same prefix with any other
                // package name does not match.
                if (intent.getAction().equals("from_notification_service" + context.getPackageName()))
                    ((MAccessibilityService) PanelViewOne.this.context).lockScreenView.updateNotificationList(intent);
                // matches tests the whole action against a regular expression, in which each dot
                // matches any character.
                if (intent.getAction().matches("com.system.request.show.lock.screen"))
                    ((MAccessibilityService) PanelViewOne.this.context).showHideLockScreen(true);

                if (intent.getAction().matches("com.system.request.hide.lock.screen"))
                    ((MAccessibilityService) PanelViewOne.this.context).showHideLockScreen(false);
            }
        }
    };
    /**
     * Expected to be the MAccessibilityService; it is cast to that type throughout for its
     * statusBarView, utils and panel methods.
     */
    private final Context context;
    private AudioManager mAudioManager;
    private SettingsContentObserver mSettingsContentObserver;
    /**
     * Registered in initView for system state changes and the app's own request actions; every
     * delivery refreshes both status-icon rows, whatever its action.
     */
    private BroadcastReceiver mInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context receiverContext, Intent intent) {
            // Runs first for every intent; it acts only on the lock, screenshot and power-dialog
            // request actions.
            sendAccessibilityEvent(intent);

            if (intent.getAction().matches(Intent.ACTION_BATTERY_CHANGED)) {
                // A missing status extra gives -1, which is neither charging nor full, so
                // isCharging becomes false.
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

            }
            // Called for every action, so after a non-battery broadcast isCharging still holds the
            // value from the last battery broadcast.
            setTopIconState();
            setTopIcon2State();

            if (intent.getAction().matches(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                // utils.isWifiOn reads the state from the intent and updates wifi_iv; the result
                // is cached for updateButtonStates.
                isWifiOn = utils.isWifiOn(intent, wifi_iv);
            }
            if (intent.getAction().matches(Intent.ACTION_AIRPLANE_MODE_CHANGED))
                utils.isAirplaneModeOn(context, airplane_iv);

            if (intent.getAction().matches(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                utils.isBluetoothOn(bluetooth_iv);
            }

            if (intent.getAction().matches(Intent.ACTION_CONFIGURATION_CHANGED) ||
                    intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // The location icon is re-read from the current GPS state, not from the intent.
                utils.gpsstate(context, location_iv);
            }
            //Detect phone lock screen
            String action = intent.getAction();
            KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            // Screen on, screen off and unlock broadcasts only print whether the keyguard is
            // active; no state changes.
            if (action.equals(Intent.ACTION_USER_PRESENT) || action.equals(Intent.ACTION_SCREEN_OFF) || action.equals(Intent.ACTION_SCREEN_ON)) {
                if (myKM.inKeyguardRestrictedInputMode())
                    System.out.println("Screen off LOCKED");
                else
                    System.out.println("Screen off UNLOCKED");
            }

            // notiReceiver also handles this action when it arrives through LocalBroadcastManager;
            // this branch handles it when it arrives as a regular broadcast.
            if (action.equals("from_notification_service" + context.getPackageName()))
                ((MAccessibilityService) context).lockScreenView.updateNotificationList(intent);

        }
    };

    /**
     * The Utils instance is taken from the service and shared with it. Views are not looked up
     * here; initView does that.
     */
    public PanelViewOne(View view, Context context, OnPanelItemClickListner callBack) {
        this.statusBarView = view;
        this.context = context;
        utils = ((MAccessibilityService) context).utils;
        onPanelItemClickListner = callBack;
        fadeinAnim = AnimationUtils.loadAnimation(context, R.anim.fade_in);
        fadeinAndScaleUp = AnimationUtils.loadAnimation(context, R.anim.fade_in_scale_up);
        fadeoutAnim = AnimationUtils.loadAnimation(context, R.anim.fade_out);
        // Runs before initView, which uses maxBrightness as the slider maximum.
        getMaxMinBrightness();

        // Without a flash, mCameraManager, mCameraId and torchCallback stay null. turnFlashOnOff
        // then throws inside its try, leaves isFlashOn unchanged, and doCleanUp skips the torch
        // unregistration.
        if (hasCameraFlash(context)) {
            mCameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            try {
                // Uses the first camera id. If the list is empty or the call fails, the exception
                // is printed and mCameraId stays null.
                mCameraId = mCameraManager.getCameraIdList()[0];
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Keeps isFlashOn in step with torch changes reported by the camera service, including
            // ones this class did not make, so the next tap toggles from the reported state.
            torchCallback = new CameraManager.TorchCallback() {
                @Override
                public void onTorchModeChanged(String cameraId, boolean enabled) {
                    super.onTorchModeChanged(cameraId, enabled);
                    isFlashOn = enabled;
                }
            };
            // A null handler makes the callback run on the calling thread's looper.
            mCameraManager.registerTorchCallback(torchCallback, null);

        }


    }

    /**
     * Picks the top of the brightness scale. OnePlus or Sony gets 255. Otherwise, Android Q or
     * later with a model not starting "IN20" gets 1023. Otherwise the value is the system
     * config_screenBrightnessSettingMaximum integer, or 255 if it cannot be read. For example, a Q
     * device whose model begins "IN20" skips the 1023 branch and reads the resource.
     */
    private void getMaxMinBrightness() {

        if (Build.MANUFACTURER.equalsIgnoreCase("oneplus") || Build.MANUFACTURER.equalsIgnoreCase("sony"))
            maxBrightness = 255;
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !Build.MODEL.startsWith("IN20"))
                maxBrightness = 1023;
            else {
                try {
                    maxBrightness = Resources.getSystem().getInteger(getResIDWithName("integer",
                            "config_screenBrightnessSettingMaximum"));
                } catch (Exception ignored) {
                    maxBrightness = 255;
                }
            }
        }
        // Minimum comes from config_screenBrightnessSettingMinimum and falls back to 0 when the
        // resource is missing.
        try {
            minBrightness = Resources.getSystem().getInteger(getResIDWithName("integer",
                    "config_screenBrightnessSettingMinimum"));

        } catch (Exception ignored) {
            minBrightness = 0;

        }
    }

    /**
     * Looks up a framework resource id in the android package. getIdentifier returns 0 for an
     * unknown name on this build, and that 0 becomes a NotFoundException so callers fall back in
     * their catch blocks.
     */
    public static int getResIDWithName(String type, String name) {
        int resId = Resources.getSystem().getIdentifier(name, type, "android");
        if (resId == 0) {
            throw new Resources.NotFoundException("Cannot find '" + type + "' for '" + name +
                    "', or this resource currently is not available for API " + Build.VERSION.SDK_INT);
        }
        return resId;
    }


    /**
     * Animates the weightSum of the three tile rows. Top and middle rows target 4 in both states;
     * only the bottom row differs, 4 when expanded and 6 when not. The row fields are assigned in
     * initView, so this must run after it.
     */
    public void setFullExpand(boolean isExpanded) {
        if (isExpanded) {
            utils.animateViewWeightSum(controlPanel_one_top_ll, 4f);
            utils.animateViewWeightSum(controlPanel_one_mid_ll, 4f);
            utils.animateViewWeightSum(controlPanel_one_bottom_ll, 4f);
        } else {
            utils.animateViewWeightSum(controlPanel_one_top_ll, 4f);
            utils.animateViewWeightSum(controlPanel_one_mid_ll, 4f);
            utils.animateViewWeightSum(controlPanel_one_bottom_ll, 6f);

        }
    }

    /**
     * Refreshes the first status row from live system state on each call: battery image and
     * percentage, SIM, Wi-Fi, do-not-disturb, NFC and alarm icons, and the network label. New NFC
     * and alarm controllers are created on every call.
     */
    private void setTopIconState() {
        View view = ((MAccessibilityService) this.context).statusBarView;
        utils.setBatteryImage(view.findViewById(R.id.top_battery_iv), isCharging);
        ((TextView) view.findViewById(R.id.battery_level_tv)).setText(context.getResources().getString(R.string.battery_percentage, utils.getBatteryLevel()));
        view.findViewById(R.id.top_data_iv).setVisibility(utils.isSimPresent() ? View.VISIBLE : View.GONE);
        String network_label = ((MAccessibilityService) context).simSelectController.getActiveSim();
        // The label stays hidden but keeps its space (INVISIBLE) when it reads "Sim 1" or "No
        // Permission"; any other value is shown as text.
        if (network_label.equals("Sim 1") || network_label.equals("No Permission")) {
            view.findViewById(R.id.network_tv).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.network_tv).setVisibility(View.VISIBLE);
            ((TextView) view.findViewById(R.id.network_tv)).setText(network_label);

        }
        view.findViewById(R.id.top_wifi_iv).setVisibility(utils.isWifiOn(context) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.top_dnd_iv).setVisibility(utils.getDndState() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.top_nfc_iv).setVisibility(new NFCController(context).getState() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.top_alarm_iv).setVisibility(new AlarmsController(context).getState() ? View.VISIBLE : View.GONE);
    }

    /**
     * Same refresh as setTopIconState for the second icon set, whose ids end in _2, without the
     * network label.
     */
    public void setTopIcon2State() {
        View view = ((MAccessibilityService) this.context).statusBarView;
        utils.setBatteryImage(view.findViewById(R.id.top_battery_iv_2), isCharging);
        ((TextView) view.findViewById(R.id.battery_level_tv_2)).setText(context.getResources().getString(R.string.battery_percentage, utils.getBatteryLevel()));
        view.findViewById(R.id.top_data_iv_2).setVisibility(utils.isSimPresent() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.top_wifi_iv_2).setVisibility(utils.isWifiOn(context) ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.top_dnd_iv_2).setVisibility(utils.getDndState() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.top_nfc_iv_2).setVisibility(new NFCController(context).getState() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.top_alarm_iv_2).setVisibility(new AlarmsController(context).getState() ? View.VISIBLE : View.GONE);
    }

    /**
     * Copies the music stream's maximum and current volume onto the sound slider. The null check
     * covers calls made before initView assigns mAudioManager, including ones from the settings
     * observer registered at the start of initView.
     */
    public void updateVolume() {
        if (mAudioManager != null) {
            int volumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // The maximum is set before the progress so that a level above the old maximum is not
            // clamped.
            sound_seek_bar.setMax(maxVolume);
            sound_seek_bar.setProgress(volumeLevel);
        }

    }

    /**
     * Must run once after construction. It assigns the view fields that updateButtonStates,
     * setFullExpand and the receivers use.
     */
    public void initView() {
        mSettingsContentObserver = new SettingsContentObserver(context, new Handler());
        // notifyForDescendants is true, so a change to any Settings.System entry calls
        // updateVolume.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
        setTouchListeners();
        controlPanel_one_top_ll = statusBarView.findViewById(R.id.controlPanel_one_top_ll);
        controlPanel_one_mid_ll = statusBarView.findViewById(R.id.controlPanel_one_mid_ll);
        controlPanel_one_bottom_ll = statusBarView.findViewById(R.id.controlPanel_one_bottom_ll);
        brighness_seek_bar = statusBarView.findViewById(R.id.brighness_seek_bar);
        sound_seek_bar = statusBarView.findViewById(R.id.sound_seek_bar);
        setSeekbarColor(brighness_seek_bar);
        setSeekbarColor(sound_seek_bar);
        brighness_seek_bar.setMax(maxBrightness);
        // The slider range is set either way, but the current brightness is loaded only when the
        // app may write system settings.
        if (Constants.checkSystemWritePermission(context))
            utils.getBoxBrightness(brighness_seek_bar, context);
        brighness_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 and 1 are ignored, so dragging to the bottom leaves the last value
                // written here, which is at least 2. Without write permission the error text is
                // shown instead, and exceptions are dropped.
                if (progress > 1) {
                    try {
                        if (Constants.checkSystemWritePermission(context))
                            utils.setBrightness(progress, context);
                        else
                            setErrorText(context.getString(R.string.enable_control_center_options));
                    } catch (Exception ignored) {
                    }
                }

            }
        });
        // Assigned before updateVolume, which returns early while this is null.
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        updateVolume();
        sound_seek_bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // fromUser is not checked, so progress set by updateVolume also reaches
                // setStreamVolume with the level just read. The write only happens with the
                // system-settings write permission.
                try {
                    if (Constants.checkSystemWritePermission(context))
                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                } catch (Exception ignored) {
                }

            }
        });
        statusBarView.findViewById(R.id.auto_brightness_ll).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    // Writing the setting throws without write permission, and the catch shows the
                    // error text.
                    if (utils.getBrightMode(context) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
                        // In this branch the icon changes before the write, so a failed write
                        // leaves it showing manual. In the other branch the write comes first, so
                        // a failure leaves the icon as it was.
                        utils.setLottiViewState(auto_brightness_iv, "mid", "end", false);
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                    } else {
                        Settings.System.putInt(context.getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE,
                                Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
                        utils.setLottiViewState(auto_brightness_iv, "start", "mid", true);
                    }
                } catch (Exception ignored) {
                    setErrorText(context.getString(R.string.enable_control_center_options));
                }
            }
        });
        statusBarView.findViewById(R.id.hotspot_ll).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_MAIN, null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Targets the system TetherSettings activity directly by component name.
                final ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");

                intent.setComponent(cn);
                // Before Q the activity is started here, a failure is ignored, and the listener is
                // notified. From Q on, the hotspot label and the intent are stored on the service
                // and expandSystemPanel is called instead.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    try {
                        context.startActivity(intent);

                    } catch (Exception ignored) {
                    }
                    onPanelItemClickListner.onItemClicked(false, true);
                } else {
                    ((MAccessibilityService) context).buttonName = utils.getHotspotLabel();
                    ((MAccessibilityService) context).launchIntent = intent;
                    ((MAccessibilityService) context).expandSystemPanel();
                }
                // The icon shows on at once; after 3000 ms it is redrawn from the actual hotspot
                // state, so an unchanged hotspot reverts it.
                utils.setLottiViewState(hotspot_iv, "start", "mid", true);
                statusBarView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (utils.isHotspotOn(context))
                            utils.setLottiViewState(hotspot_iv, "start", "mid", true);

                        else
                            utils.setLottiViewState(hotspot_iv, "mid", "end", false);

                    }
                }, 3000);
            }
        });
        wifi_iv = statusBarView.findViewById(R.id.wifi_iv);
        // Long press unlocks the screen, starts the Wi-Fi screen from WifiController and notifies
        // the listener; returning true consumes the long press.
        statusBarView.findViewById(R.id.wifi_ll).setOnLongClickListener(view -> {
            ((MAccessibilityService) context).unLockScreen();
            context.startActivity(new WifiController(context).getIntent().addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            onPanelItemClickListner.onItemClicked(false, true);
            return true;
        });
        statusBarView.findViewById(R.id.wifi_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // Below Q, Wi-Fi is toggled directly, and mInfoReceiver redraws the icon on the
                // next network state broadcast.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    if (wifiManager.isWifiEnabled())
                        wifiManager.setWifiEnabled(false);
                    else
                        wifiManager.setWifiEnabled(true);

                } else {
                    // From Q on, setWifiEnabled is not called; a looping animation from the
                    // current state plays while the system Wi-Fi panel is requested through the
                    // service.
                    if (wifiManager.isWifiEnabled())
                        utils.setLottiViewLoopAnimation(wifi_iv, "mid", "end");
                     else
                        utils.setLottiViewLoopAnimation(wifi_iv, "start", "mid");
                    Intent panelIntent = new Intent(Settings.Panel.ACTION_WIFI);
                    panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((MAccessibilityService) context).buttonName = utils.getWifiLabel();
                    ((MAccessibilityService) context).launchIntent = panelIntent;
                    ((MAccessibilityService) context).expandSystemPanel();
                }


            }
        });

        airplane_iv = statusBarView.findViewById(R.id.airplane_iv);
        statusBarView.findViewById(R.id.airplane_ll).setOnClickListener(view -> onAirPlaneBtnClick());
        bluetooth_iv = statusBarView.findViewById(R.id.bluetooth_iv);
        statusBarView.findViewById(R.id.bluetooth_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
               // Up to R, the adapter is toggled directly when one exists, and nothing happens
               // without an adapter. From S on, the Bluetooth settings screen is requested through
               // the service.
               if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R){
                   if (bluetoothAdapter != null) {
                       if (bluetoothAdapter.isEnabled()) {
                           bluetoothAdapter.disable();
                       } else {
                           bluetoothAdapter.enable();
                       }
                   }
               }else if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
                   Intent intent=new Intent(Settings.ACTION_BLUETOOTH_SETTINGS);
                   intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                   ((MAccessibilityService) context).buttonName = utils.getBlueToothLabel();
                   ((MAccessibilityService) context).launchIntent = intent;
                   ((MAccessibilityService) context).expandSystemPanel();
               }


            }
        });

        data_iv = statusBarView.findViewById(R.id.data_iv);
        statusBarView.findViewById(R.id.data_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Below Q, the data usage activity is tried by component name. If that start
                // throws, the data roaming settings screen is tried, and a second failure is
                // ignored.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    try {
                        Intent datausuage = new Intent();
                        datausuage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        datausuage.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
                        context.startActivity(datausuage);
                        onPanelItemClickListner.onItemClicked(false, true);
                    } catch (Exception ignored) {
                        try {
                            Intent datausuage = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
                            datausuage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(datausuage);
                            onPanelItemClickListner.onItemClicked(false, true);
                        } catch (Exception ignored1) {
                        }
                    }
                } else {
                    Intent datausuage = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
                    datausuage.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ((MAccessibilityService) context).buttonName = utils.getDataLabel();
                    ((MAccessibilityService) context).launchIntent = datausuage;
                    ((MAccessibilityService) context).expandSystemPanel();
                    // After requesting the connectivity panel, the data icon is re-read after 1000
                    // ms.
                    statusBarView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            utils.mobilecheack(context, data_iv);
                        }
                    }, 1000);
                }
            }
        });

        location_iv = statusBarView.findViewById(R.id.location_iv);
        statusBarView.findViewById(R.id.location_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is notified only when toggleLocation returns false.
                if (!utils.toggleLocation(context, location_iv))
                    onPanelItemClickListner.onItemClicked(false, true);
            }
        });
        flash_iv = statusBarView.findViewById(R.id.torch_iv);
        // Starts the torch icon in the off position; updateButtonStates later redraws it from
        // isFlashOn.
        utils.setLottiViewState(flash_iv, "mid", "end", false);
        statusBarView.findViewById(R.id.torch_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                turnFlashOnOff();
            }
        });
        statusBarView.findViewById(R.id.settings_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays the full icon animation, then after 300 ms resets it to its first frame,
                // opens system settings, unlocks the screen and notifies the listener. A missing
                // settings activity is only printed, and the unlock and listener calls still run.
                utils.setLottiViewState(statusBarView.findViewById(R.id.settings_iv), "start", "end", true);

                statusBarView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        utils.setLottiViewState(statusBarView.findViewById(R.id.settings_iv), "start", "start", false);

                        try {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (final ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        ((MAccessibilityService) context).unLockScreen();
                        onPanelItemClickListner.onItemClicked(false, true);
                    }
                }, 300);


            }
        });
        statusBarView.findViewById(R.id.background_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same sequence as the settings tile, but it opens this app's
                // WallpapersCategoryActivity.
                utils.setLottiViewState(statusBarView.findViewById(R.id.background_iv), "start", "end", true);

                statusBarView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        utils.setLottiViewState(statusBarView.findViewById(R.id.background_iv), "start", "start", false);
                        try {
                            Intent intent = new Intent(context, WallpapersCategoryActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (final ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        ((MAccessibilityService) context).unLockScreen();
                        onPanelItemClickListner.onItemClicked(false, true);
                    }
                }, 300);

            }
        });
        rotate_iv = statusBarView.findViewById(R.id.rotate_iv);
        // The rotation icon is drawn here only with write permission; updateButtonStates redraws
        // it from Constants.isRotationOn either way.
        if (Constants.checkSystemWritePermission(context)) {
            if (Constants.isRotationOn(context))
                utils.setLottiViewState(rotate_iv, "start", "mid", true);
            else
                utils.setLottiViewState(rotate_iv, "mid", "end", false);
        }
        statusBarView.findViewById(R.id.rotate_ll).setOnClickListener(view -> onRotateBtnClick());

        sound_iv = statusBarView.findViewById(R.id.sound_iv);
        statusBarView.findViewById(R.id.sound_ll).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // Called with true on a tap and with false from updateButtonStates; any
                    // exception here shows the notification-permission error text.
                    utils.changeSoundMode(context, true, sound_iv);
                } catch (Exception ignored) {
                    setErrorText(context.getString(R.string.enable_notification_permission));
                }

            }
        });
        auto_brightness_iv = statusBarView.findViewById(R.id.auto_brightness_iv);
        hotspot_iv = statusBarView.findViewById(R.id.hotspot_iv);
        Typeface.createFromAsset(context.getAssets(), "roboto_light.ttf");
        // Besides system state changes, the filter takes the app's own lock, screenshot and
        // power-dialog request actions for sendAccessibilityEvent, plus screen on, screen off and
        // unlock for the keyguard print.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        filter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
        filter.addAction("from_notification_service" + context.getPackageName());
        filter.addAction("com.system.request.lock.screen");
        filter.addAction("com.system.request.screen.shot");
        filter.addAction("com.system.request.power.dialog");

        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // RECEIVER_NOT_EXPORTED limits delivery to system broadcasts and this app's own.
        ContextCompat.registerReceiver(context, mInfoReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("from_notification_service" + context.getPackageName());
        intentfilter.addAction("com.system.request.show.lock.screen");
        intentfilter.addAction("com.system.request.hide.lock.screen");
        // A failure to register the local receiver is printed and setup continues.
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(notiReceiver, intentfilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs last because it reads every icon and slider field assigned above.
        updateButtonStates();
    }

    private void onRotateBtnClick() {
        // Without write permission only the error text is shown; otherwise Utils handles the
        // change and updates rotate_iv.
        if (Constants.checkSystemWritePermission(context))
            utils.isAutoRotateOn(context, rotate_iv);
        else
            setErrorText(context.getString(R.string.enable_control_center_options));
    }

    /**
     * Below Q, the mode is changed through Utils, the icon is re-read and the listener is
     * notified. From Q on, a looping animation starts from the current state, and the internet
     * connectivity panel is requested through the service with the airplane label.
     */
    private void onAirPlaneBtnClick() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            utils.modifyAirplanemode(context);
            utils.isAirplaneModeOn(context, airplane_iv);
            onPanelItemClickListner.onItemClicked(false, true);
        } else {
            if (utils.isAirplaneModeOn(context))
                utils.setLottiViewLoopAnimation(airplane_iv, "mid", "end");
             else
                utils.setLottiViewLoopAnimation(airplane_iv, "start", "mid");

            Intent panelIntent = new Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY);
            panelIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ((MAccessibilityService) context).buttonName = utils.getAirPlaneLabel();
            ((MAccessibilityService) context).launchIntent = panelIntent;
            ((MAccessibilityService) context).expandSystemPanel();
        }

    }


    private void setSeekbarColor(AppCompatSeekBar seekbar) {
        // Tints the track and the thumb with the tile colour from Utils; SRC_IN keeps each
        // drawable's shape and replaces its colour.
        seekbar.getProgressDrawable().setColorFilter(utils.getTile_color(), PorterDuff.Mode.SRC_IN);
        seekbar.getThumb().setColorFilter(utils.getTile_color(), PorterDuff.Mode.SRC_IN);
    }

    /**
     * Shows the message in the service's error text view; updateButtonStates hides it again.
     */
    private void setErrorText(String text) {
        ((TextView) ((MAccessibilityService) context).statusBarView.findViewById(R.id.error_text)).setText(text);
        ((MAccessibilityService) context).statusBarView.findViewById(R.id.error_text).setVisibility(View.VISIBLE);
    }

    /**
     * Redraws every tile, both status rows, the slider tints and the volume, and hides any error
     * text. Wi-Fi uses the cached isWifiOn and the torch uses isFlashOn, while the other tiles
     * query the system.
     */
    public void updateButtonStates() {
        utils.setWifiState(isWifiOn, wifi_iv);
        isFlashOn();
        updateVolume();
        setTopIconState();
        setTopIcon2State();
        setSeekbarColor(brighness_seek_bar);
        setSeekbarColor(sound_seek_bar);

        // Returns the settings and background icons to their first frame.
        utils.setLottiViewState(statusBarView.findViewById(R.id.settings_iv), "start", "start", false);
        utils.setLottiViewState(statusBarView.findViewById(R.id.background_iv), "start", "start", false);
        ((MAccessibilityService) context).statusBarView.findViewById(R.id.error_text).setVisibility(View.GONE);
        if (utils.getBrightMode(context) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC)
            utils.setLottiViewState(auto_brightness_iv, "start", "mid", true);
        else
            utils.setLottiViewState(auto_brightness_iv, "mid", "end", false);
        if (utils.isHotspotOn(context))
            utils.setLottiViewState(hotspot_iv, "start", "mid", true);
        else
            utils.setLottiViewState(hotspot_iv, "mid", "end", false);
        utils.changeSoundMode(context, false, sound_iv);
        utils.isAirplaneModeOn(context, airplane_iv);
        utils.isBluetoothOn(bluetooth_iv);
        utils.mobilecheack(context, data_iv);
        utils.gpsstate(context, location_iv);
        if (Constants.isRotationOn(context))
            utils.setLottiViewState(rotate_iv, "start", "mid", true);
        else
            utils.setLottiViewState(rotate_iv, "mid", "end", false);


    }

    /**
     * Turns the app's request broadcasts into accessibility global actions and answers each one it
     * handles with an acknowledgement broadcast. Lock screen and screenshot are only tried on P or
     * later, where those global actions exist; the power dialog is handled on every version. Other
     * actions pass through with nothing done.
     */
    private void sendAccessibilityEvent(Intent intent) {
        Intent ackIntent = new Intent();
        ackIntent.setAction("xxx.yyy.zzz.ok");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (intent.getAction().matches("com.system.request.lock.screen")) {
                ((MAccessibilityService) context).performGlobalAction(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN);
                context.sendBroadcast(ackIntent);
            }
            if (intent.getAction().matches("com.system.request.screen.shot")) {
                ((MAccessibilityService) context).performGlobalAction(AccessibilityService.GLOBAL_ACTION_TAKE_SCREENSHOT);
                context.sendBroadcast(ackIntent);
            }
        }

        if (intent.getAction().matches("com.system.request.power.dialog")) {
            ((MAccessibilityService) context).performGlobalAction(AccessibilityService.GLOBAL_ACTION_POWER_DIALOG);
            context.sendBroadcast(ackIntent);
        }
    }


    /**
     * Unregisters both receivers, the settings observer and the torch callback.
     */
    public void doCleanUp() {// clean listeners
        // Both receivers share one try, so an IllegalArgumentException from the first unregister
        // skips the second.
        try {
            if (mInfoReceiver != null) context.unregisterReceiver(mInfoReceiver);
            if (notiReceiver != null) LocalBroadcastManager.getInstance(context).unregisterReceiver(notiReceiver);

        } catch (IllegalArgumentException exception) {
            exception.printStackTrace();
        }
        // torchCallback is only set alongside mCameraManager, so a non-null callback means the
        // manager is set too.
        if (torchCallback != null) mCameraManager.unregisterTorchCallback(torchCallback);
        try {
            if (mSettingsContentObserver != null)
                context.getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Flips the torch on mCameraId based on the cached isFlashOn. The flag changes only after
     * setTorchMode returns, so a failing call leaves it as it was, and the icon is redrawn either
     * way.
     */
    private void turnFlashOnOff() {//You can turn off/on the flash using this method
        try {
            if (!isFlashOn) {
                mCameraManager.setTorchMode(mCameraId, true);
                isFlashOn = true;
            } else {
                mCameraManager.setTorchMode(mCameraId, false);
                isFlashOn = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        isFlashOn();
    }

    /**
     * Only redraws the torch icon from the cached flag: start to mid when on, mid to end when off.
     */
    private void isFlashOn() {
        if (isFlashOn)
            utils.setLottiViewState(flash_iv, "start", "mid", true);
        else
            utils.setLottiViewState(flash_iv, "mid", "end", false);

    }

    public static boolean hasCameraFlash(Context context) {//check if flash is present or not
        // The constructor sets up the torch only when this returns true.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
    }

    //find the smallest preview size supported by a camera.
    private Camera.Size getSmallestPreviewSize(Camera.Parameters parameters) {
        // Returns the last entry of the supported preview list, or null when the list is empty; no
        // sizes are compared.
        List<Camera.Size> previewSize = parameters.getSupportedPreviewSizes();
        if (previewSize.size() > 0)
            return previewSize.get(previewSize.size() - 1);
        else
            return null;
    }

    //find the smallest picture size supported by a camera.
    private Camera.Size getSmallestPictureSize(Camera.Parameters parameters) {
        // Keeps the size with the smallest width times height, and a tie keeps the earlier one.
        // For 640x480 (307200) followed by 320x240 (76800), the second wins. An empty list returns
        // null.
        Camera.Size result = null;

        for (Camera.Size size : parameters.getSupportedPictureSizes()) {
            if (result == null) {
                result = size;
            } else {
                int resultArea = result.width * result.height;
                int newArea = size.width * size.height;
                if (newArea < resultArea) result = size;
            }
        }
        return result;
    }

    /**
     * Registered on Settings.System in initView; every change notification calls the outer
     * updateVolume, whatever setting changed.
     */
    public class SettingsContentObserver extends ContentObserver {

        private final Context context;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            context = c;
        }

        @Override
        public boolean deliverSelfNotifications() {
            return false;
        }

        @Override
        public void onChange(boolean selfChange) {
            updateVolume();
        }
    }

    /**
     * Passes the panel parent and twelve tile containers to the service's initializeGesture.
     */
    private void setTouchListeners() {
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.controlPanel_one_parent));
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.wifi_ll));
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.sound_ll));
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.bluetooth_ll));
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.rotate_ll));
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.airplane_ll));
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.torch_ll));
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.data_ll));
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.location_ll));
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.hotspot_ll));
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.auto_brightness_ll));
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.background_ll));
        ((MAccessibilityService) this.context).initializeGesture(statusBarView.findViewById(R.id.settings_ll));


    }

    /**
     * Plays the fade-and-scale on the four upper-row icons and fades in the whole view; the same
     * Animation objects are shared by all of them.
     */
    public void startPanelUpperAnimations() {
        statusBarView.findViewById(R.id.wifi_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.sound_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.bluetooth_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.rotate_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.startAnimation(fadeinAnim);
    }

    /**
     * Plays the fade-and-scale on the six lower icons, without a view-wide fade.
     */
    public void startPanelLowerAnimations() {
        statusBarView.findViewById(R.id.airplane_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.torch_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.data_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.location_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.hotspot_iv).startAnimation(fadeinAndScaleUp);
        statusBarView.findViewById(R.id.auto_brightness_iv).startAnimation(fadeinAndScaleUp);
    }


}
