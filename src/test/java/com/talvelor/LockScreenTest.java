/*
 * Exercises the lock screen that the accessibility service shows, under Robolectric with native
 * graphics. Each test has the lock setting on from the @Before hook, writes any further settings
 * through MySettings or Constants, then calls show(), which connects the service and sends a
 * screen-off broadcast. It then acts on the laid-out view with swipes, taps and typed digits and
 * checks Host.locked(service). Notification tests connect the NotificationService listener and
 * feed it StatusBarNotifications built by sbn(), delivered through post().
 */
package com.talvelor;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Icon;
import android.os.Process;
import android.os.UserHandle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.services.MAccessibilityService;
import com.talvelor.services.MyService;
import com.talvelor.services.NotificationService;
import com.talvelor.utils.Constants;
import com.talvelor.utils.MySettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LockScreenTest {
    /**
     * JUnit 4 builds a new instance for each test method, so this field and service start fresh in
     * every test.
     */
    private final android.app.Application app = Host.app();
    /**
     * Assigned by show() and null until then; tests that call show() twice get the newly connected
     * service the second time.
     */
    private MAccessibilityService service;

    @Before
    public void lockScreenOn() {
        // Runs before every test, so show() finds the lock screen enabled; a test that needs it
        // off, as in screenOffAsksForTheLockScreenOnlyWhileItIsEnabled, clears it afterwards.
        MySettings.setLockscreen(true, app);
    }

    /** Android ends the listener with the process; here the next test must not meet it. */
    @After
    public void listenerGoes() {
        // getInstance() is null in tests that never connect a listener, hence the check before the
        // call.
        if (NotificationService.getInstance() != null) NotificationService.getInstance().onListenerDisconnected();
    }

    /** Connects the service and shows the lock screen as the screen goes off. */
    private View show() {
        service = Host.connectAccessibility();
        // MyService is set up before the broadcast is sent, and the main looper is idled after it,
        // so queued main-thread work runs before the lock view is laid out and returned.
        Robolectric.setupService(MyService.class);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        return Host.layout(Host.lockScreen(service));
    }

    private static boolean shown(View root, int id) {
        // findViewById gives null for an id missing from root, so this throws and fails the test
        // rather than reading a wrong id as hidden.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void swipeUp(View root) {
        // swipeUp passes 780 then 380; the other swipes read the same way, larger-then-smaller
        // with an unlock and smaller-then-larger with the panel.
        Host.swipe(root.findViewById(R.id.lock_main), 780, 380);
    }

    @Test
    public void screenOffShowsTheSavedWallpaperTimeAndProfile() throws Exception {
        // The colour is stored under DATE_TIME_COLOR in the default preferences; both the time and
        // the date views are expected to take it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("DATE_TIME_COLOR", Color.YELLOW).apply();
        Bitmap wallpaper = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        // The wallpaper goes to the app's private imageDir under the name from
        // R.string.backgroundImageName; only a non-null drawable is checked later, not its pixels.
        try (FileOutputStream out = new FileOutputStream(new File(app.getDir("imageDir", Context.MODE_PRIVATE),
                app.getString(R.string.backgroundImageName)))) {
            wallpaper.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Constants.setUserName(app, "Ann");
        View root = show();
        assertTrue(Host.locked(service));
        assertNotNull(((ImageView) root.findViewById(R.id.wallpaper_iv)).getDrawable());
        assertEquals(Color.YELLOW, ((TextView) root.findViewById(R.id.tv_time)).getCurrentTextColor());
        assertEquals(Color.YELLOW, ((TextView) root.findViewById(R.id.tv_date)).getCurrentTextColor());
        assertEquals("Ann", ((TextView) root.findViewById(R.id.user_name)).getText().toString());
    }

    @Test
    public void screenOffAsksForTheLockScreenOnlyWhileItIsEnabled() {
        // With the setting off, show() still connects and broadcasts, yet nothing locks.
        // Re-enabling it and sending only a second broadcast, without re-running show(), then
        // locks, so the setting is expected to be read at each screen-off.
        MySettings.setLockscreen(false, app);
        show();
        assertFalse(Host.locked(service));
        MySettings.setLockscreen(true, app);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        assertTrue(Host.locked(service));
    }

    @Test
    public void swipeUpUnlocksWithTheSettingsFeedback() {
        MySettings.setVibrate(false, app);
        View root = show();
        swipeUp(root);
        assertFalse(Host.locked(service));
        // The shadow Vibrator reports 0 ms when no vibration was asked for; after vibrate is
        // enabled and the lock screen shown again, the unlock swipe is expected to ask for 50 ms.
        assertEquals(0, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        MySettings.setVibrate(true, app);
        swipeUp(show());
        assertEquals(50, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void pinPadUnlocksOnlyWithThePasscode() {
        // With a PIN of 1234 and the passcode enabled, a swipe up no longer unlocks; it shows
        // pin_layout instead.
        MySettings.setPassword("1234", app);
        MySettings.setPasscodeEnable(true, app);
        Constants.setUserHint(app, "blue door");
        View root = show();
        swipeUp(root);
        assertTrue(Host.locked(service));
        assertTrue(shown(root, R.id.pin_layout));
        // A tap on txt_emergency is expected to replace its text with the stored hint.
        Host.click(root, R.id.txt_emergency);
        assertEquals("blue door", ((TextView) root.findViewById(R.id.txt_emergency)).getText().toString());

        // After three digits the third dot shows feelpass. A fourth digit 5 makes 1235, which is
        // wrong, so the first dot is back to openpass and the screen stays locked.
        Host.type(root, "123");
        assertTrue(dot(root, R.id.imgpass3, R.drawable.feelpass));
        Host.type(root, "5");
        assertTrue("dots cleared", dot(root, R.id.imgpass1, R.drawable.openpass));
        assertTrue(Host.locked(service));
        Host.click(root, R.id.txt_cancel);
        assertFalse(shown(root, R.id.pin_layout));
        assertTrue(shown(root, R.id.lock_main));

        // Second attempt: 1, 2, 9, then delete drops the 9 and 3, 4 complete 1234. The clock is
        // advanced 600 ms before checking, so the unlock may be delayed up to that long.
        swipeUp(root);
        Host.type(root, "129");
        Host.click(root, R.id.txt_delete);
        Host.type(root, "34");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(Host.locked(service));
    }

    @Test
    public void aHalfTypedPinIsGoneWhenTheLockScreenShowsAgain() {
        MySettings.setPassword("1234", app);
        MySettings.setPasscodeEnable(true, app);
        View root = show();
        swipeUp(root);
        // Two digits are left typed when the screen goes off again. If they were kept, typing 1234
        // would give 1212 at the fourth digit and stay locked, so the unlock proves the partial
        // PIN was dropped.
        Host.type(root, "12");
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        ShadowLooper.idleMainLooper();
        swipeUp(root);
        Host.type(root, "1234");
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertFalse(Host.locked(service));
    }

    @Test
    public void swipesOverTheNotificationListActOnlyWhereItCannotScroll() {
        View root = show();
        View main = root.findViewById(R.id.lock_main);
        // With an empty list, a downward swipe opens the panel and an upward one unlocks;
        // showHideLockScreen(true) restores the lock between the two.
        Host.swipe(main, 400, 700);
        assertEquals("past its top: the panel", View.VISIBLE, service.statusBarView.getVisibility());
        service.showHideLockScreen(true);
        Host.swipe(main, 600, 200);
        assertFalse("past its bottom: unlocked", Host.locked(service));

        service.showHideLockScreen(true);
        NotificationService listener = Host.connectNotificationListener();
        // Twelve distinct packages and groups give twelve separate rows, enough for the list to
        // scroll. Layout is run again so the rows exist before the swipe.
        for (int i = 0; i < 12; i++) post(listener, sbn("com.example.app" + i, i, "g" + i, "Note " + i, Color.RED, null));
        Host.layout(root);
        Host.swipe(main, 600, 300);
        assertTrue(Host.locked(service));
        // canScrollVertically(-1) being true means the list left its top, so the upward swipe
        // scrolled it instead of unlocking.
        assertTrue("scrolled", root.findViewById(R.id.rv_notification_list).canScrollVertically(-1));
    }

    private boolean dot(View root, int id, int drawable) {
        // Both drawables must be BitmapDrawables or the casts throw; sameAs compares the bitmaps
        // pixel by pixel.
        Bitmap shown = ((BitmapDrawable) ((ImageView) root.findViewById(id)).getDrawable()).getBitmap();
        return shown.sameAs(((BitmapDrawable) app.getResources().getDrawable(drawable)).getBitmap());
    }

    @Test
    public void patternUnlocksOnlyWithTheStoredPattern() {
        // The stored pattern is the cell sequence 0, 3, 6, 7, 8, the same cells later drawn on the
        // grid. A wrong draw shows "Wrong Pattern" and leaves the screen locked. The right one
        // unlocks with no looper idling.
        MySettings.setPattern("03678", app);
        MySettings.setPatternEnable(true, app);
        View root = show();
        swipeUp(root);
        assertTrue(shown(root, R.id.pattern_layout));
        View grid = root.findViewById(R.id.patter_lock_view);
        Host.draw(grid, 0, 1, 2);
        assertEquals("Wrong Pattern", ((TextView) root.findViewById(R.id.draw_patrn)).getText().toString());
        assertTrue(Host.locked(service));
        Host.draw(grid, 0, 3, 6, 7, 8);
        assertFalse(Host.locked(service));
    }

    /** An app that handles the intent, with a launcher activity. */
    private void installHandler(Intent intent, String pack) {
        // The same ResolveInfo answers both the given intent and a launcher MAIN intent limited to
        // pack.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pack;
        info.activityInfo.name = pack + ".Main";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pack), info);
    }

    @Test
    public void phoneAndCameraOpenTheirApps() {
        installHandler(new Intent(Intent.ACTION_DIAL), "com.example.dialer");
        installHandler(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), "com.example.camera");
        View root = show();
        Host.click(root, R.id.phone_iv);
        // One second of main-looper time lets any delayed launch run. Without a passcode the phone
        // tap unlocks and starts the dialer package.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse("unlocked", Host.locked(service));
        assertEquals("com.example.dialer", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        MySettings.setPassword("1234", app);
        MySettings.setPasscodeEnable(true, app);
        root = show();
        Host.click(root, R.id.camera_iv);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // With a passcode, the camera tap is expected both to bring up the PIN pad and to start
        // the camera package.
        assertTrue("PIN pad first", shown(root, R.id.pin_layout));
        assertEquals("com.example.camera", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    private static StatusBarNotification sbn(String pack, int id, String group, String title, int color, Notification.Style style) {
        // Each notification gets an 8×8 bitmap small icon, channel "chat", text "text " plus id, a
        // colour and a group; style is optional. The tag is null and the posting time is now.
        Bitmap icon = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        Notification.Builder builder = new Notification.Builder(Host.app(), "chat").setSmallIcon(Icon.createWithBitmap(icon))
                .setContentTitle(title).setContentText("text " + id).setColor(color).setGroup(group);
        if (style != null) builder.setStyle(style);
        return new StatusBarNotification(pack, pack, id, null, Process.myUid(), 0, 0, builder.build(),
                UserHandle.getUserHandleForUid(Process.myUid()), System.currentTimeMillis());
    }

    private void post(NotificationService listener, StatusBarNotification sbn) {
        // The shadow's active list is filled first so getActiveNotifications() already holds the
        // entry when onNotificationPosted runs; idling afterwards lets the lock view's updates
        // complete.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void notificationsAppearMergeAndGo() {
        View root = show();
        NotificationService listener = Host.connectNotificationListener();
        RecyclerView list = root.findViewById(R.id.rv_notification_list);
        RecyclerView icons = root.findViewById(R.id.rv_notification_icon);

        StatusBarNotification first = sbn("com.example.chat", 1, "g", "Hello", Color.RED, null);
        post(listener, first);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, icons.getAdapter().getItemCount());
        assertEquals("Hello", ((TextView) Host.row(list, 0).findViewById(R.id.tv_title)).getText().toString());

        // Id 2 shares group "g" with id 1, so the list still has one row and keeps the first
        // title.
        post(listener, sbn("com.example.chat", 2, "g", "Second", Color.RED, null));
        assertEquals("a child of the group is kept in its entry", 1, list.getAdapter().getItemCount());
        assertEquals("Hello", ((TextView) Host.row(list, 0).findViewById(R.id.tv_title)).getText().toString());
        // Id 3, in the same group with InboxStyle, is expected to take over the row's title while
        // the count stays at one.
        post(listener, sbn("com.example.chat", 3, "g", "Summary", Color.RED, new Notification.InboxStyle()));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Summary", ((TextView) Host.row(list, 0).findViewById(R.id.tv_title)).getText().toString());

        // A fresh notification with the same package and id 3 stands for the posted summary.
        // Removing it is expected to clear the row and the icon, though ids 1 and 2 were never
        // removed.
        StatusBarNotification summary = sbn("com.example.chat", 3, "g", "Summary", Color.RED, null);
        listener.onNotificationRemoved(summary);
        ShadowLooper.idleMainLooper();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, icons.getAdapter().getItemCount());
    }

    @Test
    public void notificationsPostedBeforeTheLockScreenConnectsShow() {
        NotificationService listener = Host.connectNotificationListener();
        // The notification reaches only the shadow's active list, with no onNotificationPosted
        // call. show() must therefore pick it up from the listener when the lock screen connects.
        shadowOf(listener).addActiveNotification(sbn("com.example.chat", 1, "g", "Earlier", Color.RED, null));
        RecyclerView list = show().findViewById(R.id.rv_notification_list);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void iconColoursFollowTheRules() {
        View root = show();
        NotificationService listener = Host.connectNotificationListener();
        RecyclerView icons = root.findViewById(R.id.rv_notification_icon);
        post(listener, sbn("com.example.a", 1, "a", "no colour", 0, null));
        post(listener, sbn("com.example.b", 2, "b", "near white", Color.rgb(240, 240, 240), null));
        post(listener, sbn("com.example.c", 3, "c", "light grey", Color.rgb(220, 220, 220), null));
        // Rows follow posting order. Colour 0 is expected to become #673ab7, near-white 240 grey
        // to become rgb(94, 123, 136), and 220 grey to be kept. Each expected colour is applied
        // with SRC_ATOP.
        int[] expected = {Color.parseColor("#673ab7"), Color.rgb(94, 123, 136), Color.rgb(220, 220, 220)};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(new PorterDuffColorFilter(expected[i], PorterDuff.Mode.SRC_ATOP),
                    ((ImageView) Host.row(icons, i).findViewById(R.id.iv_icon)).getColorFilter());
        }
    }

    @Test
    public void aNotificationWithoutAnIconShowsNoOtherIcon() {
        View root = show();
        NotificationService listener = Host.connectNotificationListener();
        RecyclerView icons = root.findViewById(R.id.rv_notification_icon);
        StatusBarNotification first = sbn("com.example.a", 1, "a", "with icon", Color.RED, null);
        post(listener, first);
        assertNotNull(((ImageView) Host.row(icons, 0).findViewById(R.id.iv_icon)).getDrawable());
        listener.onNotificationRemoved(first);
        ShadowLooper.idleMainLooper();
        // The small icon names a resource in a package that is not installed, so it cannot load.
        // The single icon row must show no drawable, not the one left by the removed notification.
        Notification bare = new Notification.Builder(app, "chat").setContentTitle("no icon")
                .setSmallIcon(Icon.createWithResource("com.example.gone", 1)).build();
        post(listener, new StatusBarNotification("com.example.b", "com.example.b", 2, null, Process.myUid(), 0, 0, bare,
                UserHandle.getUserHandleForUid(Process.myUid()), System.currentTimeMillis()));
        assertEquals(1, icons.getAdapter().getItemCount());
        assertNull(((ImageView) Host.row(icons, 0).findViewById(R.id.iv_icon)).getDrawable());
    }

    @Test
    public void swipeDismissesAndCancelsTapUnlocksOwnAreHidden() {
        View root = show();
        NotificationService listener = Host.connectNotificationListener();
        RecyclerView list = root.findViewById(R.id.rv_notification_list);
        // A notification from the app's own package is expected to be neither listed nor left
        // active.
        StatusBarNotification own = sbn(app.getPackageName(), 9, "own", "Mine", 0, null);
        post(listener, own);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("own notification cancelled", 0, listener.getActiveNotifications().length);

        post(listener, sbn("com.example.chat", 1, "g", "Hello", Color.RED, null));
        post(listener, sbn("com.example.mail", 2, "m", "Mail", Color.BLUE, null));
        View first = Host.row(list, 0);
        // A horizontal drag is built by hand: eight events 10 ms apart, x from 100 to 520 in steps
        // of 60, 10 px below the first row's top. The first is DOWN, the last UP and the rest
        // MOVE.
        long t = android.os.SystemClock.uptimeMillis();
        for (int x = 100, step = 0; step < 8; step++, x += 60) {
            int action = step == 0 ? android.view.MotionEvent.ACTION_DOWN : step == 7 ? android.view.MotionEvent.ACTION_UP : android.view.MotionEvent.ACTION_MOVE;
            android.view.MotionEvent e = android.view.MotionEvent.obtain(t, t + step * 10, action, x, first.getTop() + 10, 0);
            list.dispatchTouchEvent(e);
            e.recycle();
        }
        // Two seconds let the dismissal finish; the swiped chat notification must be gone from the
        // list and from the listener's active set, leaving only the mail one.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, listener.getActiveNotifications().length);
        assertEquals("com.example.mail", listener.getActiveNotifications()[0].getPackageName());

        // A tap on the remaining row is expected to unlock.
        Host.row(list, 0).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse("a tap unlocks", Host.locked(service));
    }
}
