package com.talvelor;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;



import com.talvelor.activites.HomeActivity;
import com.talvelor.services.MAccessibilityService;
import com.talvelor.services.MyService;
import com.talvelor.services.NotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

/** Does what Android does for the app: starts its screens and connects its services. */
public final class Host {
    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The user has enabled the accessibility service in the system settings. */
    public static void enableAccessibility() {
        Settings.Secure.putString(app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app(), MAccessibilityService.class).flattenToString());
    }

    public static HomeActivity launchHome() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, launch).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Creates and connects the accessibility service as Android does once it is enabled. */
    public static MAccessibilityService connectAccessibility() {
        MAccessibilityService service = Robolectric.setupService(MAccessibilityService.class);
        service.onServiceConnected();
        ShadowLooper.idleMainLooper();
        return service;
    }

    public static NotificationService connectNotificationListener() {
        NotificationService service = Robolectric.setupService(NotificationService.class);
        service.onListenerConnected();
        return service;
    }

    /** Runs the service the app asked to start, and lists it as running. */
    public static MyService runStartedMyService() {
        Intent started = shadowOf(app()).getNextStartedService();
        if (started == null || !MyService.class.getName().equals(started.getComponent().getClassName())) return null;
        MyService service = Robolectric.setupService(MyService.class);
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app(), MyService.class);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(info));
        return service;
    }

    /** The lock screen's root view while it is attached to the window manager. */
    public static View lockScreen(MAccessibilityService service) {
        return service.lockScreenView.rv_notifications.getRootView();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
