/*
 * Runs the settings screen of the lock screen: a toggle that stores the lock setting and starts or
 * stops the foreground service, a notification permission panel, rows that open other activities,
 * a preview that asks the lock screen to show itself, and a native ad slot. The toggle, onResume,
 * the panel's cancel and the permission callbacks all act through enable_lock_screen, whose change
 * listener calls enableLockToggle, so any setChecked that flips it also rewrites the stored
 * settings. Ads load only if loadAd has set a flag before a two-second check posted in
 * onViewCreated runs, and the loaded ad lives in mNativeAd until replaced or the fragment is
 * destroyed.
 */
package com.talvelor.fragment;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.talvelor.R;
import com.talvelor.activites.ChangeWallpaperActivity;
import com.talvelor.activites.CustomizeLockActivity;
import com.talvelor.activites.HomeActivity;
import com.talvelor.activites.MoreActivity;
import com.talvelor.activites.SecurityOptionsActivity;
import com.talvelor.adaptar.NativeAdViewHolder;
import com.talvelor.background.PrefManager;
import com.talvelor.services.MyService;
import com.talvelor.utils.Constants;
import com.talvelor.utils.MySettings;
import com.talvelor.utils.Utils;

import java.util.List;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class SettingsFragment extends Fragment implements EasyPermissions.PermissionCallbacks {
    Context context;
    private ToggleButton enable_lock_screen;
    Typeface typefaceBold;
    LocationManager locationManager;
    private NotificationManager notificationManager;
    RelativeLayout rl_notiPermission;
    /**
     * Set by onPermissionsGranted once POST_NOTIFICATIONS is found granted.
     */
    private boolean postNotiPermissionGranted;
    /**
     * The ad now shown; each new load destroys the previous one, and onDestroy destroys the last.
     */
    private NativeAd mNativeAd;
    /**
     * Kept from onViewCreated so hideAd, the delayed ad check and enableLockToggle can reach the
     * layout later.
     */
    private View fragmentView;
    /**
     * Read once by the delayed runnable in onViewCreated, so loadAd only has an effect if it is
     * called before that runs.
     */
    boolean loadAds = false;

    public void startNotification(View view) {
        // With notifications allowed, the service starts only when the stored control flag is on,
        // which enableLockToggle writes just before calling here; otherwise the permission panel
        // appears so the user can agree or cancel.
        if (notificationManager.areNotificationsEnabled()) {
            if (Constants.getControlEnabled(context)) {
                Utils.startForegroundService(true, getActivity());
            }
        } else {
            rl_notiPermission.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        // Both branches hide the panel. setChecked fires the change listener whenever the state
        // differs, so unchecking here also runs enableLockToggle(false) and stores the lock as
        // off.
        if (notificationManager.areNotificationsEnabled() && Constants.getControlEnabled(context)) {
            Utils.startForegroundService(true, getActivity());
            enable_lock_screen.setChecked(true);
            rl_notiPermission.setVisibility(View.GONE);
        } else {
            enable_lock_screen.setChecked(false);
            rl_notiPermission.setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity serves as the Context for the whole fragment and is cast to
        // HomeActivity in several click handlers, so the fragment must be hosted there.
        context = getActivity();
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        new PrefManager(context);

        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        fragmentView = view;

        typefaceBold = Typeface.createFromAsset(context.getAssets(), "roboto_medium.ttf");
        rl_notiPermission = view.findViewById(R.id.rl_notiPermission);

        TextView tv_cancel = view.findViewById(R.id.tv_cancel);
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling unchecks the toggle, which through its listener turns off the lock
                // setting and control flag.
                rl_notiPermission.setVisibility(View.GONE);
                enable_lock_screen.setChecked(false);
            }
        });

        TextView tv_agree = view.findViewById(R.id.tv_agree);
        tv_agree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 17 ties this request to onPermissionsDenied, which unchecks the
                // toggle on a plain denial.
                EasyPermissions.requestPermissions(getActivity(), context.getString(R.string.post_permission_txt), 17
                        , Constants.POST_NOTIFICATION_PERMISSION);
            }
        });

        view.findViewById(R.id.rl_preview).setOnClickListener(view1 -> {
            if (MySettings.getLockscreen(context)) {
                // From Android 12 on, the preview broadcast is sent only when MyService is found
                // running; on older versions it is sent whenever the lock setting is on.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (isMyServiceRunning(MyService.class)) {
                        Intent intent = new Intent();
                        intent.setAction("com.system.request.show.lock.screen");
                        // The broadcast is local, so only receivers registered with this app's
                        // LocalBroadcastManager get it.
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                    } else {
                        Toast.makeText(context, "Enable Lock Screen!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction("com.system.request.show.lock.screen");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } else {
                Toast.makeText(context, "Enable Lock Screen!", Toast.LENGTH_LONG).show();
            }
        });

        RelativeLayout rl_securityOptions = view.findViewById(R.id.rl_securityOptions);
        rl_securityOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), SecurityOptionsActivity.class));

                // The activity starts first, and the host's interstitial is shown only when ads
                // are not removed and one is loaded.
                if (!com.talvelor.background.Utils.isAdsRemoved(context)) {
                    if (((HomeActivity) context).mInterstitialAd != null) {
                        ((HomeActivity) context).mInterstitialAd.show(getActivity());
                    }
                }
            }
        });

        RelativeLayout rl_customizeLock = view.findViewById(R.id.rl_customizeLock);
        rl_customizeLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), CustomizeLockActivity.class));

                if (!com.talvelor.background.Utils.isAdsRemoved(context)) {
                    if (((HomeActivity) context).mInterstitialAd != null) {
                        ((HomeActivity) context).mInterstitialAd.show(getActivity());
                    }
                }
            }
        });

        RelativeLayout rl_changeWallpaper = view.findViewById(R.id.rl_changeWallpaper);
        rl_changeWallpaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ChangeWallpaperActivity.class));
            }
        });

        // lock screen toggle
        enable_lock_screen = view.findViewById(R.id.toggle_enableLock);
        // Checked only when the stored setting is on, MyService is running and notifications are
        // allowed; this runs before the listener is attached, so it does not call
        // enableLockToggle.
        enable_lock_screen.setChecked(MySettings.getLockscreen(context) && isMyServiceRunning(MyService.class) && notificationManager.areNotificationsEnabled());
        enable_lock_screen.setOnCheckedChangeListener((button, isChecked) -> enableLockToggle(isChecked));

        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        ((TextView) view.findViewById(R.id.tv_preview)).setTypeface(typefaceBold);
        ((TextView) view.findViewById(R.id.tv_enableLock)).setTypeface(typefaceBold);
        ((TextView) view.findViewById(R.id.tv_securityOptions)).setTypeface(typefaceBold);
        ((TextView) view.findViewById(R.id.tv_customizeLock)).setTypeface(typefaceBold);
        ((TextView) view.findViewById(R.id.tv_changeWallpaper)).setTypeface(typefaceBold);
        ((TextView) view.findViewById(R.id.tv_removeAds)).setTypeface(typefaceBold);
        ((TextView) view.findViewById(R.id.tv_moreApps)).setTypeface(typefaceBold);

        RelativeLayout rl_moreApps = view.findViewById(R.id.rl_moreApps);
        rl_moreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, MoreActivity.class));
            }
        });

        RelativeLayout rl_removeAds = view.findViewById(R.id.rl_removeAds);
        rl_removeAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HomeActivity) context).onRemoveAdButtonClicked();
            }
        });

        // After 2000 ms the ad loads only if loadAds is already true; a later loadAd call does not
        // start a load for this view.
        fragmentView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (loadAds) {
                    refreshNativeAd(fragmentView);
                }
            }
        }, 2000);
    }

    public void loadAd() {
        // With ads removed the flag stays false and the delayed check skips the load.
        if (!com.talvelor.background.Utils.isAdsRemoved(context)) {
            loadAds = true;
        }
    }

    public void hideAd() {
        // Before onViewCreated there is no layout, so nothing is hidden.
        if (fragmentView != null) {
            fragmentView.findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        if (mNativeAd != null) {
            mNativeAd.destroy();
        }
        super.onDestroy();
    }

    private void refreshNativeAd(View rootView) {
        // A detached or departing fragment sends no request; its ad slot is hidden instead.
        if (!isAdded() || isRemoving()) {
            rootView.findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
            return;
        }

        AdLoader.Builder builder = new AdLoader.Builder(context, getString(R.string.ads_native));
        builder.forNativeAd(new NativeAd.OnNativeAdLoadedListener() {
            @Override
            public void onNativeAdLoaded(NativeAd nativeAd) {
                try {
                    // The load callback can arrive after the fragment has gone, so attachment is
                    // checked again before any view is touched.
                    if (getActivity() != null && isAdded() && !isRemoving()) {
                        // The previous ad is destroyed before the new one replaces it, so only one
                        // is held at a time.
                        if (mNativeAd != null) {
                            mNativeAd.destroy();
                        }
                        mNativeAd = nativeAd;

                        FrameLayout frameLayout = rootView.findViewById(R.id.fl_adplaceholder);
                        NativeAdView adView = (NativeAdView) getLayoutInflater().inflate(R.layout.ad_unified, null);
                        Constants.populateNativeAdView(mNativeAd, new NativeAdViewHolder(adView).getAdView());
                        // Clearing the frame first keeps a single ad view in the slot across
                        // reloads.
                        frameLayout.removeAllViews();
                        frameLayout.addView(adView);
                        rootView.findViewById(R.id.ll_native).setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    Toast.makeText(context, "" + e, Toast.LENGTH_LONG).show();
                }

            }
        });

        // Video ads start muted.
        VideoOptions videoOptions = new VideoOptions.Builder()
                .setStartMuted(true)
                .build();

        NativeAdOptions adOptions = new NativeAdOptions.Builder()
                .setVideoOptions(videoOptions)
                .build();

        builder.withNativeAdOptions(adOptions);

        AdLoader adLoader = builder.withAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // On failure only the placeholder frame is hidden; ll_native keeps its current
                // visibility.
                rootView.findViewById(R.id.fl_adplaceholder).setVisibility(View.GONE);
            }
        }).build();

        adLoader.loadAd(new AdRequest.Builder().build());
    }

    public void shareLink(String shareText) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        try {
            // getPackageInfo throws when the package is not installed, which moves control to the
            // web fallback below.
            context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
            sendIntent.setPackage("com.facebook.katana");
        } catch (Exception e) {
            // The fallback swaps the send intent for a view intent on a web sharer URL, with
            // shareText appended as its u parameter.
            String sharer = "https://www.facebook.com/sharer/sharer.php?u=" + shareText;
            sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sharer));
        }

        try {
            // Launching can still fail when no activity handles the intent; that case shows a
            // toast.
            startActivityForResult(sendIntent, 6565);
        } catch (Exception e) {
            Toast.makeText(context, "Error: Unable to share", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == 9) {
            Settings.canDrawOverlays(context);
        }
    }

    private boolean isMyServiceRunning(Class<?> serviceClass) {
        // getActivity() is dereferenced, so this only works while the fragment is attached.
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name: MyService matches a record whose class name is
        // com.talvelor.services.MyService.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void enableLockToggle(boolean state) {
        // The control flag is written before startNotification, which reads it to decide whether
        // to start the service.
        Constants.setControlEnabled(context, state);
        if (state) {
            MySettings.setLockscreen(true, context);
            startNotification(fragmentView);
        } else {
            MySettings.setLockscreen(false, context);
            // Turning off clears the lock setting, then passes false to the same service helper.
            Utils.startForegroundService(false, getActivity());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // EasyPermissions dispatches the result to onPermissionsGranted or onPermissionsDenied
        // below.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        // POST_NOTIFICATIONS is checked by name, so a grant of some other permission leaves the
        // flag unchanged.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            postNotiPermissionGranted = true;
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // After a never-ask-again denial the app settings dialog opens and the toggle is left as
        // is; otherwise a toast appears and, for request 17, the toggle is unchecked, which
        // through its listener stores the lock as off.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this).build().show();
        } else {
            Toast.makeText(context, "Required permission is not granted.!", Toast.LENGTH_LONG).show();
            if (requestCode == 17) {
                enable_lock_screen.setChecked(false);
            }
        }
    }
}
