/*
 * When the service connects it builds one overlay view tree: the lock screen layout with the
 * control panel inflated into it, driven by LockScreenView and PanelViewOne.
 * showHideLockScreen(true) refreshes the wallpaper, time and date, resets the view and adds the
 * tree to the window manager once; ClearAll takes it away, and the shown flag keeps adding and
 * removing paired. Swipes open or close the panel or call unLockScreen, which either shows the PIN
 * pad or pattern or removes the overlay. expandSystemPanel passes a tile press on to the system
 * quick settings.
 */
package com.talvelor.services;

import android.accessibilityservice.AccessibilityService;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.talvelor.Controllers.SimSelectController;
import com.talvelor.R;
import com.talvelor.background.PrefManager;
import com.talvelor.utils.Constants;
import com.talvelor.utils.MySettings;
import com.talvelor.utils.Utils;
import com.talvelor.views.CustomRecyclerView;
import com.talvelor.views.LockScreenView;
import com.talvelor.views.PanelViewOne;

import java.io.File;
import java.util.Date;

/**
 * Shows the lock screen as an accessibility overlay over other apps, with the control panel that
 * a swipe down opens. It holds the parts the lock screen views use.
 */
public class MAccessibilityService extends AccessibilityService {
    public Utils utils;
    public PrefManager prefManager;
    public LockScreenView lockScreenView;
    public View statusBarView;
    public SimSelectController simSelectController;
    /**
     * Label of the quick settings tile expandSystemPanel presses; launchIntent is started when no
     * such tile is found.
     */
    public String buttonName;
    public Intent launchIntent;
    private PanelViewOne panelViewOne;
    private WindowManager windowManager;
    private ViewGroup lockView;
    /**
     * True while lockView is attached to the window manager, so it is never added twice or removed
     * while absent.
     */
    private boolean shown;
    /**
     * False until the first show, so the wallpaper files are read once and again only when marked
     * as updated.
     */
    private boolean wallpaperLoaded;
    /**
     * Main-thread handler for the delayed tile search after quick settings opens.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        utils = new Utils(this);
        prefManager = new PrefManager(this);
        simSelectController = new SimSelectController(this);
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        // Themed wrapper so the overlay views inflate with the app theme.
        LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(this, R.style.AppTheme));
        // Inflated without a parent because the window manager becomes its parent in
        // showHideLockScreen.
        lockView = (ViewGroup) inflater.inflate(R.layout.lock_screen, null);
        // Inflated against lockView for its layout params, then added by hand and hidden until a
        // swipe down opens it.
        statusBarView = inflater.inflate(R.layout.control_panel, lockView, false);
        statusBarView.setVisibility(View.GONE);
        lockView.addView(statusBarView);
        lockScreenView = new LockScreenView(lockView, this);
        lockScreenView.initNotifications();
        // The callback acts only when the panel asks to close; the show flag is not used here.
        panelViewOne = new PanelViewOne(statusBarView, this, (show, closePanel) -> {
            if (closePanel) closePanel();
        });
        panelViewOne.initView();
        // The main lock area and the notification list both take swipes; the list uses its
        // over-scroll mode.
        initializeGesture(lockView.findViewById(R.id.lock_main));
        initializeGesture(lockScreenView.rv_notifications);
        // The notifications posted before this service connected.
        if (NotificationService.getInstance() != null) NotificationService.getInstance().sendActiveNotifications();
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onDestroy() {
        // Checked for null because the service can be destroyed before it connected.
        if (panelViewOne != null) panelViewOne.doCleanUp();
        // Removes the overlay if it is still attached, so the window does not outlive the service.
        ClearAll();
        super.onDestroy();
    }

    public void showHideLockScreen(boolean show) {
        if (!show) {
            ClearAll();
            return;
        }
        // The bitmaps load again only on the first show or after the wallpaper is marked as
        // updated.
        if (!wallpaperLoaded || Constants.getWallpaperUpdated(this)) loadWallpaper();
        // A colour int from the default preferences, or the date_text colour resource when none is
        // saved.
        int color = PreferenceManager.getDefaultSharedPreferences(this).getInt("DATE_TIME_COLOR", getResources().getColor(R.color.date_text));
        Date now = new Date();
        TextView time = lockView.findViewById(R.id.tv_time), date = lockView.findViewById(R.id.tv_date);
        time.setText(DateFormat.getTimeFormat(this).format(now));
        // Weekday, month name and day of the month, with no year.
        date.setText(DateFormat.format("EEEE, MMMM d", now));
        time.setTextColor(color);
        date.setTextColor(color);
        lockScreenView.updateProfileInfo();
        // Every show begins with the panel closed, even when the overlay is already attached.
        closePanel();
        // The PIN pad's Cancel: an empty code, and back to the lock screen.
        lockView.findViewById(R.id.txt_cancel).callOnClick();
        // Showing again while attached only refreshes the contents; the window is added once.
        if (!shown) {
            // A full-screen accessibility overlay, which an enabled accessibility service can add
            // without the draw-over-apps permission; the translucent format keeps transparent
            // areas.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN, PixelFormat.TRANSLUCENT);
            windowManager.addView(lockView, params);
            shown = true;
        }
    }

    /** The saved wallpaper and its blurred copy; the default look when none is saved. */
    private void loadWallpaper() {
        // The flag is cleared before loading, so a change marked during the load brings another
        // load at the next show.
        Constants.setWallpaperUpdated(this, false);
        wallpaperLoaded = true;
        setImage(R.id.wallpaper_iv, "imageDir");
        setImage(R.id.wallpaper_blur_iv, "imageDirBlr");
    }

    private void setImage(int viewId, String dir) {
        // Both images share one file name in separate private directories; a missing file leaves
        // the view with no image.
        File file = new File(getDir(dir, MODE_PRIVATE), getString(R.string.backgroundImageName));
        ((ImageView) lockView.findViewById(viewId)).setImageBitmap(file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null);
    }

    /** Secure: shows the PIN pad or the pattern; otherwise unlocks with the unlock feedback. */
    public void unLockScreen() {
        // With either lock method on, the overlay stays until the code or pattern is entered.
        if (MySettings.getPasscodeEnable(this) || MySettings.getPatternEnable(this)) {
            downLayoutVisible();
        } else {
            // No lock method: feedback, then the overlay goes.
            utils.playSound();
            utils.vibrate();
            ClearAll();
        }
    }

    /**
     * Hides the main lock area and shows the blurred wallpaper behind the PIN pad or pattern.
     */
    public void downLayoutVisible() {
        closePanel();
        lockView.findViewById(R.id.lock_main).setVisibility(View.GONE);
        lockView.findViewById(R.id.wallpaper_blur_iv).setVisibility(View.VISIBLE);
        // The passcode is checked first, so with both flags on the PIN pad is shown.
        if (MySettings.getPasscodeEnable(this)) lockView.findViewById(R.id.pin_layout).setVisibility(View.VISIBLE);
        else if (MySettings.getPatternEnable(this)) lockView.findViewById(R.id.pattern_layout).setVisibility(View.VISIBLE);
    }

    /** Back from the PIN pad or pattern to the lock screen. */
    public void downClear() {
        lockView.findViewById(R.id.pin_layout).setVisibility(View.GONE);
        lockView.findViewById(R.id.pattern_layout).setVisibility(View.GONE);
        lockView.findViewById(R.id.wallpaper_blur_iv).setVisibility(View.GONE);
        lockView.findViewById(R.id.lock_main).setVisibility(View.VISIBLE);
    }

    /** Unlocks: the overlay goes. */
    public void ClearAll() {
        // Null before onServiceConnected, so a hide or onDestroy that comes earlier does nothing.
        if (lockView == null) return;
        closePanel();
        downClear();
        // removeView throws for a view that is not attached, which is why shown is checked.
        if (shown) {
            windowManager.removeView(lockView);
            shown = false;
        }
    }

    private void openPanel() {
        statusBarView.setVisibility(View.VISIBLE);
        // The blurred wallpaper sits behind the panel; closePanel hides it again only when the
        // main lock area is showing, so it stays under the PIN pad or pattern.
        lockView.findViewById(R.id.wallpaper_blur_iv).setVisibility(View.VISIBLE);
        panelViewOne.updateButtonStates();
        panelViewOne.setFullExpand(true);
        panelViewOne.startPanelUpperAnimations();
        panelViewOne.startPanelLowerAnimations();
    }

    private void closePanel() {
        // Returns at once when the panel is already hidden, leaving the blur as it is.
        if (statusBarView.getVisibility() != View.VISIBLE) return;
        statusBarView.setVisibility(View.GONE);
        panelViewOne.setFullExpand(false);
        if (lockView.findViewById(R.id.lock_main).getVisibility() == View.VISIBLE)
            lockView.findViewById(R.id.wallpaper_blur_iv).setVisibility(View.GONE);
    }

    /**
     * Opens quick settings and presses the tile named buttonName; where no such tile is found,
     * starts launchIntent instead.
     */
    public void expandSystemPanel() {
        // The tile search waits 500 ms so the quick settings shade can open and fill its node
        // tree.
        performGlobalAction(GLOBAL_ACTION_QUICK_SETTINGS);
        handler.postDelayed(() -> {
            // If no tile is found and launchIntent is null, nothing more happens.
            if (!pressTile(getRootInActiveWindow(), buttonName) && launchIntent != null) {
                try {
                    startActivity(launchIntent);
                } catch (Exception e) {
                    // A failure to start the activity is only logged.
                    e.printStackTrace();
                }
            }
        }, 500);
    }

    private static boolean pressTile(AccessibilityNodeInfo root, String label) {
        // The label can sit on a child that is not clickable, so the search climbs to the first
        // clickable ancestor; the result is performAction's return, or false when no ancestor is
        // clickable.
        for (AccessibilityNodeInfo n = findTile(root, label); n != null; n = n.getParent()) {
            if (n.isClickable()) return n.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
        return false;
    }

    /** The first node whose text or description starts with the label, depth first. */
    private static AccessibilityNodeInfo findTile(AccessibilityNodeInfo node, String label) {
        // A null node, such as no active window, ends that branch.
        if (node == null || label == null) return null;
        // Prefix match, text before content description: the label Wi-Fi matches the text Wi-Fi,
        // On.
        for (CharSequence name : new CharSequence[]{node.getText(), node.getContentDescription()}) {
            if (name != null && name.toString().startsWith(label)) return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findTile(node.getChild(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Swipes on the view: down opens the control panel, up closes it or unlocks. On the
     * notification list only the swipes that it could not scroll any further count, and the list
     * keeps its touches.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void initializeGesture(View view) {
        // 80 dp in pixels; at density 2.0 that is 160 px, and shorter swipes do nothing.
        final float distance = 80 * getResources().getDisplayMetrics().density;
        // Non-null only for the notification list, which puts the listener into over-scroll mode.
        final CustomRecyclerView list = view instanceof CustomRecyclerView ? (CustomRecyclerView) view : null;
        view.setOnTouchListener(new View.OnTouchListener() {
            float downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downY = event.getRawY();
                        // Cleared at each touch start, so only over-scroll from this gesture
                        // counts.
                        if (list != null) list.overScrollDirection = 0;
                        // A plain view that is not clickable must consume DOWN to get its UP;
                        // clickable views and the list still get the UP and keep their own
                        // handling.
                        return list == null && !v.isClickable();
                    case MotionEvent.ACTION_UP:
                        // Positive dy means the finger moved down, since raw y grows downward.
                        float dy = event.getRawY() - downY;
                        // With distance 160 px, a drag from 300 to 520 gives dy 220 and opens the
                        // panel; on the list it also needs over-scroll direction 1.
                        if (dy > distance && (list == null || list.overScrollDirection == 1)) {
                            openPanel();
                            // The list gets false so its own touch handling finishes the gesture.
                            return list == null;
                        }
                        if (dy < -distance && (list == null || list.overScrollDirection == -1)) {
                            // An upward swipe closes an open panel first; only with the panel
                            // hidden does it unlock.
                            if (statusBarView.getVisibility() == View.VISIBLE) closePanel();
                            else unLockScreen();
                            return list == null;
                        }
                }
                // Moves and other actions are never consumed here.
                return false;
            }
        });
    }
}
