package com.talvelor;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;



import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.activites.HomeActivity;
import com.talvelor.services.MAccessibilityService;
import com.talvelor.services.MyService;
import com.talvelor.services.NotificationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.Collections;
import java.util.function.BooleanSupplier;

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

    /** Builds and starts the activity that the given intent names. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            T activity = Robolectric.buildActivity(type, intent).setup().get();
            ShadowLooper.idleMainLooper();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The activity that the given one started last, built and started. */
    public static <T extends Activity> T next(Activity from) {
        return start(shadowOf(from).getNextStartedActivity());
    }

    /** Taps the digit keys of a PIN pad. */
    public static void type(View root, String digits) {
        int[] keys = {R.id.lnum0, R.id.lnum1, R.id.lnum2, R.id.lnum3, R.id.lnum4, R.id.lnum5, R.id.lnum6,
                R.id.lnum7, R.id.lnum8, R.id.lnum9};
        for (char c : digits.toCharArray()) root.findViewById(keys[c - '0']).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Draws through the dots (row * 3 + column) with the finger, as touch events. */
    public static void draw(View patternView, int... dots) {
        float cw = patternView.getWidth() / 3f, ch = patternView.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < dots.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            touch(patternView, t, action, (dots[i] % 3 + 0.5f) * cw, (dots[i] / 3 + 0.5f) * ch);
        }
        int last = dots[dots.length - 1];
        touch(patternView, t, MotionEvent.ACTION_UP, (last % 3 + 0.5f) * cw, (last / 3 + 0.5f) * ch);
        ShadowLooper.idleMainLooper();
    }

    /** A vertical swipe on the view, from one height to another, in the middle of its width. */
    public static void swipe(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        touch(view, t, MotionEvent.ACTION_DOWN, x, fromY);
        for (int i = 1; i < 4; i++) touch(view, t, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 4);
        touch(view, t, MotionEvent.ACTION_UP, x, toY);
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View view, long downTime, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Lays the view out at 480 x 800, as the launcher's screens are. */
    public static View layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
        return view;
    }

    /** The list's row at the position, once the list is laid out. */
    public static View row(RecyclerView list, int position) {
        return ((RecyclerView) layout(list)).getChildAt(position);
    }

    /** Runs the main looper until the background work is done, for up to 10 s. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
        if (!done.getAsBoolean()) throw new AssertionError("not done in time");
    }

    /**
     * The user picks the photo in the system picker that the caller's image picker opened; the
     * picker's answer goes back to the caller and is returned.
     */
    public static Intent pickImage(Activity caller, File photo) {
        Intent pickerIntent = shadowOf(caller).getNextStartedActivityForResult().intent;
        Activity picker = start(pickerIntent);
        Intent system = shadowOf(picker).getNextStartedActivityForResult().intent;
        if (!Intent.ACTION_GET_CONTENT.equals(system.getAction())) throw new AssertionError(system);
        shadowOf(picker).receiveResult(system, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent result = shadowOf(picker).getResultIntent();
        shadowOf(caller).receiveResult(pickerIntent, shadowOf(picker).getResultCode(), result);
        return result;
    }

    /** Whether the lock screen is attached to the window manager. */
    public static boolean locked(MAccessibilityService service) {
        return lockScreen(service).isAttachedToWindow();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }
}
