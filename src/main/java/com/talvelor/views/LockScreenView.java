/*
 * Drives a lock screen layout hosted by an accessibility service: a 3x3 pattern pad, a four-digit
 * PIN pad, phone and camera shortcuts, the user's profile, and a swipeable notification list.
 * Notification intents enter through updateNotificationList, which merges them by group key into
 * one shared list that backs three adapters. Every change to that list is followed by notifying
 * all three adapters. initNotifications must run before updateNotificationList or any swipe,
 * because both use the adapters it creates. Each successful unlock, whether by pattern, PIN, or a
 * shortcut with no lock enabled, ends in clearAll, which hands control back to the service through
 * ClearAll.
 */
package com.talvelor.views;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.talvelor.R;
import com.talvelor.adaptar.CustomNotificationAdapter;
import com.talvelor.adaptar.CustomNotificationIconAdapter;
import com.talvelor.adaptar.CustomNotificationIconAdapterTwo;
import com.talvelor.entity.Notification;
import com.talvelor.services.MAccessibilityService;
import com.talvelor.services.NotificationListener;
import com.talvelor.services.NotificationService;
import com.talvelor.utils.Constants;
import com.talvelor.utils.ItemOffsetDecoration2;
import com.talvelor.utils.MySettings;
import com.talvelor.utils.RecyclerItemTouchHelper;
import com.talvelor.utils.Utils;
import com.patternlockview.PatternLockView;
import com.patternlockview.listener.PatternLockViewListener;
import com.patternlockview.utils.PatternLockUtils;
import com.patternlockview.utils.ResourceUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Serves as the click listener for the ten digit keys and keeps the inflated layout and the owning
 * service for all later lookups.
 */
public class LockScreenView implements View.OnClickListener {
    /**
     * The vertical list of full notifications; the layout manager set in initNotifications writes
     * its overScrollDirection field.
     */
    public CustomRecyclerView rv_notifications;
    public RecyclerView rv_notifications_icon;
    /**
     * The single list shared by the full adapter and both icon adapters; each entry stands for one
     * group, and its children live in that entry's keyMap.
     */
    private final ArrayList<Notification> notificationList = new ArrayList<>();
    private final PatternLockView mPatternLockView;
    private MAccessibilityService mContext;
    private View view;
    /**
     * The digits typed so far. The cancel key, clearImageDots and a wrong four-digit entry reset
     * it to empty.
     */
    private String passcode = "";
    private CustomNotificationAdapter notificationAdapter;
    private CustomNotificationIconAdapter notificationIconAdapter;
    private CustomNotificationIconAdapterTwo notificationIconAdapterTwo;
    /**
     * Receives pattern events from mPatternLockView; only onComplete changes state, while the
     * other callbacks just log.
     */
    private PatternLockViewListener mPatternLockViewListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
            Log.d(getClass().getName(), "Pattern drawing started");
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> progressPattern) {
            Log.d(getClass().getName(), "Pattern progress: " + progressPattern.size() + " dots");
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            // The stored pattern is compared with the string form of the drawn dots, so that
            // string depends on the grid size set in the constructor.
            if (MySettings.getPattern(mContext).equals(PatternLockUtils.patternToString(mPatternLockView, pattern))) {
                ((TextView) view.findViewById(R.id.draw_patrn)).setText("Draw Pattern");
                mPatternLockView.clearPattern();
                clearAll();
            } else {
                ((TextView) view.findViewById(R.id.draw_patrn)).setText("Wrong Pattern");
                // On a mismatch the label shakes, the phone vibrates for 100 ms if vibration is
                // enabled, and the pattern is cleared so the user can draw again.
                view.findViewById(R.id.draw_patrn).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.shake));
                vibratePhone(100);
                mPatternLockView.clearPattern();
            }
        }

        @Override
        public void onCleared() {
            Log.d(getClass().getName(), "Pattern has been cleared");
        }
    };

    public LockScreenView(View v, MAccessibilityService context) {
        view = v;
        // Each index i from 0 to 8 holds the key for digit i+1, and index 9 holds digit 0; onClick
        // decides which digit to append by view id, not by this order.
        final int[] numId = {R.id.lnum1, R.id.lnum2, R.id.lnum3, R.id.lnum4, R.id.lnum5, R.id.lnum6, R.id.lnum7, R.id.lnum8, R.id.lnum9, R.id.lnum0};
        mContext = context;

        mPatternLockView = view.findViewById(R.id.patter_lock_view);
        // Three dots per side gives a 3x3 grid; the stored pattern must have been recorded on the
        // same grid size to match.
        mPatternLockView.setDotCount(3);
        mPatternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(context, R.dimen.pattern_lock_dot_size));
        mPatternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(context, R.dimen.pattern_lock_dot_selected_size));
        mPatternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(context, R.dimen.pattern_lock_path_width));
        mPatternLockView.setAspectRatioEnabled(true);
        mPatternLockView.setAspectRatio(PatternLockView.AspectRatio.ASPECT_RATIO_HEIGHT_BIAS);
        mPatternLockView.setViewMode(PatternLockView.PatternViewMode.CORRECT);
        mPatternLockView.setDotAnimationDuration(150);
        mPatternLockView.setPathEndAnimationDuration(100);
        mPatternLockView.setCorrectStateColor(ResourceUtils.getColor(context, R.color.white));
        mPatternLockView.setInStealthMode(false);
        mPatternLockView.setTactileFeedbackEnabled(true);
        mPatternLockView.setInputEnabled(true);
        // The listener is registered only after all display and input settings are applied.
        mPatternLockView.addPatternLockListener(mPatternLockViewListener);

        // The bound of 10 matches the length of numId.
        for (int i = 0; i < 10; i++) {
            view.findViewById(numId[i]).setOnClickListener(this);
        }

        // After a 1000 ms delay, if a passcode or pattern is enabled the service shows its unlock
        // layout through downLayoutVisible; otherwise the screen unlocks at once. Either way the
        // phone app is then launched.
        view.findViewById(R.id.phone_iv).setOnClickListener((View view1) ->
                view.findViewById(R.id.phone_iv).postDelayed(new Runnable() {
                    public void run() {
                        try {
                            if (MySettings.getPasscodeEnable(context) || MySettings.getPatternEnable(context))
                                context.downLayoutVisible();
                            else clearAll();
                            // This inner catch keeps a launch failure, such as a null launch
                            // intent, from skipping anything else; the outer catch swallows the
                            // rest.
                            try {
                                Intent intent = context.getPackageManager().getLaunchIntentForPackage(Constants.getPhonePkg(context));
                                // A new-task flag is required because the activity is started from
                                // a service context, not from an activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                        }
                    }
                }, 1000));
        // Same flow as the phone shortcut, but with a single try, so a failure to launch the
        // camera is dropped silently.
        view.findViewById(R.id.camera_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Here view is the tapped camera icon, and findViewById returns that view for its
                // own id, so the delay is posted on the icon itself.
                view.findViewById(R.id.camera_iv).postDelayed(new Runnable() {
                    public void run() {
                        try {
                            if (MySettings.getPasscodeEnable(context) || MySettings.getPatternEnable(context))
                                context.downLayoutVisible();
                            else clearAll();
                            Intent intent = context.getPackageManager().getLaunchIntentForPackage(Constants.getCameraPkg(context));
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        } catch (Exception e) {
                        }
                    }
                }, 1000);
            }
        });

        // Tapping the emergency label swaps in the user's hint; clearAll later sets the text back
        // to "Hint".
        view.findViewById(R.id.txt_emergency).setOnClickListener((View view1) ->
                ((TextView) view.findViewById(R.id.txt_emergency)).setText(Constants.getUserHint(context)));
        view.findViewById(R.id.txt_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The passcode is shortened through Utils.removeChars with a count of 1, then the
                // dots are redrawn to match.
                passcode = Utils.removeChars(passcode, 1);
                FeelDot(passcode);
                vibratePhone(50);
            }
        });
        view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel drops every digit, redraws all four dots as open, and tells the service
                // through downClear.
                passcode = "";
                FeelDot(passcode);
                context.downClear();
            }
        });
        // The constructor ends by filling in the profile picture and name.
        updateProfileInfo();
    }

    /**
     * Creates the three adapters over notificationList and sets up swipe-to-dismiss. Call it once,
     * before any notification intent arrives.
     */
    public void initNotifications() {
        rv_notifications = view.findViewById(R.id.rv_notification_list);
        // Clipping to the outline trims the list's children to the container's outline shape.
        view.findViewById(R.id.notification_list_container).setClipToOutline(true);
        rv_notifications_icon = view.findViewById(R.id.rv_notification_icon);
        // Tapping any notification only unlocks the screen; the clicked notification is not used.
        notificationAdapter = new CustomNotificationAdapter(mContext, notificationList, new NotificationListener() {
            @Override
            public void onItemClicked(Notification notification) {
                mContext.unLockScreen();
            }
        });
        // Both icon adapters get the same list object, so they always show the same entries as the
        // full list.
        notificationIconAdapter = new CustomNotificationIconAdapter(mContext, notificationList);
        notificationIconAdapterTwo = new CustomNotificationIconAdapterTwo(mContext, notificationList);
        rv_notifications_icon.setAdapter(notificationIconAdapter);
        rv_notifications_icon.setHasFixedSize(true);
        rv_notifications_icon.addItemDecoration(new ItemOffsetDecoration2(mContext, R.dimen.small_margin));
        LinearLayoutManager layoutManagerIcon = new LinearLayoutManager(mContext);
        layoutManagerIcon.setOrientation(LinearLayoutManager.HORIZONTAL);
        rv_notifications_icon.setLayoutManager(layoutManagerIcon);

        rv_notifications.setAdapter(notificationAdapter);
        rv_notifications.setHasFixedSize(true);
        rv_notifications.addItemDecoration(new ItemOffsetDecoration2(mContext, R.dimen.small_margin));
        // scrollVerticallyBy returns the distance actually scrolled, and the remainder is
        // overscroll. For example, dy=30 with 10 scrolled leaves 20, so the direction becomes -1;
        // dy=-30 with -10 scrolled leaves -20, so it becomes 1. A remainder of 0 keeps the last
        // value.
        LinearLayoutManager layoutManager = new LinearLayoutManager(mContext) {
            @Override
            public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
                int scrollRange = super.scrollVerticallyBy(dy, recycler, state);
                int overscroll = dy - scrollRange;

                if (overscroll > 0) {
                    rv_notifications.overScrollDirection = -1;
                } else if (overscroll < 0) {
                    rv_notifications.overScrollDirection = 1;
                }

                return scrollRange;
            }
        };
        rv_notifications.setLayoutManager(layoutManager);

        // Drag directions are 0, so rows cannot be reordered; they can only be swiped left or
        // right.
        RecyclerItemTouchHelper itemTouchHelperCallback = new RecyclerItemTouchHelper(0,
                ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, new RecyclerItemTouchHelper.RecyclerItemTouchHelperListener() {

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position) {

                // The range check ignores a position that no longer fits the list, for example
                // after an update changed it.
                if (position >= 0 && position < notificationList.size()) {

                    // The system notification is cancelled by key before the entry is removed,
                    // because the key is read from the entry; when the listener service is not
                    // running, only the local copy goes.
                    if (NotificationService.getInstance() != null) {
                        NotificationService.getInstance().cancelNotificationById(notificationList.get(position).key);
                    }
                    notificationList.remove(position);

                    // The full list gets an item-removed call so it can animate, while both icon
                    // adapters are fully refreshed.
                    notificationAdapter.notifyItemRemoved(position);
                    notificationIconAdapter.notifyDataSetChanged();
                    notificationIconAdapterTwo.notifyDataSetChanged();
                }
            }
        });

        new ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(rv_notifications);
    }

    /**
     * Turns one broadcast intent into an insert, update or removal on notificationList, then
     * refreshes all three adapters.
     */
    public void updateNotificationList(Intent intent) {
        String key = intent.getStringExtra("key");
        String pack = intent.getStringExtra("package");
        // Notifications from this app's own package are cancelled in the system and never shown.
        if (pack.equals(mContext.getPackageName())) {
            if (NotificationService.getInstance() != null) {
                NotificationService.getInstance().cancelNotificationById(key);
            }
            return;
        }

        // The calendar only supplies the current time, used as the default for postTime.
        Calendar calendar = Calendar.getInstance();
        CharSequence substText = intent.getCharSequenceExtra("substName");
        CharSequence infoText = intent.getCharSequenceExtra("subText");
        CharSequence titleBig = intent.getCharSequenceExtra("titleBig");
        CharSequence summaryText = intent.getCharSequenceExtra("summaryText");
        CharSequence contentInfo = intent.getCharSequenceExtra("info_text");
        int progressMax = intent.getIntExtra("progressMax", 0);
        int progress = intent.getIntExtra("progress", 0);
        boolean progressIndeterminate = intent.getBooleanExtra("progressIndeterminate", false);
        boolean showChronometer = intent.getBooleanExtra("showChronometer", false);

        boolean isGroupConversation = intent.getBooleanExtra("isGroupConversation", false);
        boolean isAppGroup = intent.getBooleanExtra("isAppGroup", false);
        boolean isGroup = intent.getBooleanExtra("isGroup", false);
        boolean isOngoing = intent.getBooleanExtra("isOngoing", false);
        String tag = intent.getStringExtra("tag");
        if (tag == null) {
            tag = "";
        }
        int u_id = intent.getIntExtra("uId", 0);
        String template = intent.getStringExtra("template");
        if (template == null) {
            template = "";
        }
        String n_id = intent.getStringExtra("id");
        String groupKey = intent.getStringExtra("group_key");
        // Without a group key the notification's id becomes its group. If the key is also missing,
        // groupKey and key are both the id, so replacesGroupEntry below is true.
        if (groupKey == null) {
            groupKey = n_id;
        }
        if (key == null) {
            key = n_id;
        }
        String app_name = intent.getStringExtra("appName");
        CharSequence title = intent.getCharSequenceExtra("title");
        if (title == null) {
            title = "";
        }
        CharSequence text = intent.getCharSequenceExtra("text");
        if (text == null)
            text = "";
        CharSequence bigText = intent.getCharSequenceExtra("bigText");
        if (bigText == null)
            bigText = "";
        // A missing color extra defaults to a resource color, which getIconColor then adjusts.
        int color = intent.getIntExtra("color",
                mContext.getResources().getColor(R.color.noti_action_text_color));
        boolean isClearable = intent.getBooleanExtra("isClearable", true);
        boolean isAdded = intent.getBooleanExtra("isAdded", true);

        long postTime = intent.getLongExtra("postTime", calendar.getTime().getTime());

        // The icon and large-icon byte arrays are decoded into bitmaps by the service's utils.
        Bitmap iconBitmap = mContext.utils.getBitmapFromByteArray(intent.getByteArrayExtra("icon"));
        Bitmap senderIconBitmap = mContext.utils.getBitmapFromByteArray(intent.getByteArrayExtra("largeIcon"));

        color = getIconColor(color);

        Bitmap pictureBitmap = mContext.utils.getBitmapFromByteArray(intent.getByteArrayExtra("picture"));

        PendingIntent pendingIntent = intent.getParcelableExtra("pendingIntent");
        // A failure to read the actions is ignored, so actions stays null in that case.
        ArrayList actions = null;
        try {
            actions = intent.getParcelableArrayListExtra("actions");
        } catch (Exception ignored) {
        }
        // isAdded defaults to true; false means the notification was removed at its source.
        if (isAdded) {

            Notification notification_new = new Notification(n_id, iconBitmap, senderIconBitmap, title, text, 0,
                    pack, postTime, pendingIntent, actions, bigText, app_name, isClearable, color, pictureBitmap,
                    groupKey, key, isGroupConversation, isAppGroup, isGroup, isOngoing, tag, u_id, template, substText, infoText, titleBig, contentInfo, progressMax, progress, progressIndeterminate, summaryText, showChronometer);

            // The loop does not stop at the first match, so position ends up as the last entry
            // with this group key.
            int position = -1;
            for (int i = 0; i < notificationList.size(); i++) {
                if (notificationList.get(i).groupKey.equals(groupKey)) {
                    position = i;
                }
            }

            // True when the notification is the group entry itself (key equals groupKey) or uses
            // the MediaStyle template. template is never null here because it defaults to an empty
            // string.
            boolean replacesGroupEntry = groupKey.equals(key) || notification_new.template != null && notification_new.template.equals("MediaStyle");

            // For an existing group, the clearable and progress fields are always refreshed. A
            // group entry, an InboxStyle notification, or a tag containing "summary" in any case
            // replaces the whole entry; any other notification becomes a child in keyMap.
            if (position != -1) {
                notificationList.get(position).isClearable = isClearable;
                notificationList.get(position).progress = progress;
                notificationList.get(position).progressMax = progressMax;
                notificationList.get(position).progressIndeterminate = progressIndeterminate;
                if (replacesGroupEntry || notification_new.template.equals("InboxStyle") || notification_new.tag.toLowerCase().contains("summary")) {
                    updateNotificationItem(notification_new, position);
                } else {
                    if (!isSameItem(notification_new)) {
                        // keyMap is keyed by notification key, so a repeat post with the same key
                        // overwrites the earlier child.
                        notificationList.get(position).keyMap.put(key, notification_new);
                    }
                }
            } else {
                // A group not yet present is appended at the end of the list.
                notificationList.add(notification_new);
            }

        } else {
            // Walking backwards means a removal never shifts an index the loop has yet to visit.
            // Only top-level entries whose key matches are removed; children in keyMap are not
            // searched.
            for (int i = notificationList.size() - 1; i >= 0; i--) {
                if (notificationList.get(i).key.equals(key)) {
                    notificationList.remove(i);
                }
            }
        }

        // A full refresh on all three adapters, because this method may have inserted, changed or
        // removed entries.
        notificationAdapter.notifyDataSetChanged();
        notificationIconAdapter.notifyDataSetChanged();
        notificationIconAdapterTwo.notifyDataSetChanged();
    }

    /**
     * Copies fields from new_noti into the existing entry at pos, so the object and its keyMap of
     * children stay in place. Fields not assigned here, such as tag and uId, keep their old
     * values.
     */
    private void updateNotificationItem(Notification new_noti, int pos) {
        notificationList.get(pos).senderIcon = new_noti.senderIcon;
        notificationList.get(pos).icon = new_noti.icon;
        notificationList.get(pos).actions = new_noti.actions;
        notificationList.get(pos).pendingIntent = new_noti.pendingIntent;
        notificationList.get(pos).tv_title = new_noti.tv_title;
        notificationList.get(pos).tv_text = new_noti.tv_text;
        notificationList.get(pos).pack = new_noti.pack;
        notificationList.get(pos).postTime = new_noti.postTime;
        notificationList.get(pos).count = new_noti.count;
        notificationList.get(pos).bigText = new_noti.bigText;
        notificationList.get(pos).app_name = new_noti.app_name;
        notificationList.get(pos).isClearable = new_noti.isClearable;
        notificationList.get(pos).color = new_noti.color;
        notificationList.get(pos).picture = new_noti.picture;
        notificationList.get(pos).id = new_noti.id;
        notificationList.get(pos).template = new_noti.template;
        notificationList.get(pos).key = new_noti.key;
        notificationList.get(pos).groupKey = new_noti.groupKey;
        notificationList.get(pos).isAppGroup = new_noti.isAppGroup;
        notificationList.get(pos).isGroup = new_noti.isGroup;
        notificationList.get(pos).isOngoing = new_noti.isOngoing;
        notificationList.get(pos).isGroupConversation = new_noti.isGroupConversation;
        notificationList.get(pos).showChronometer = new_noti.showChronometer;
        notificationList.get(pos).progress = new_noti.progress;
        notificationList.get(pos).progressMax = new_noti.progressMax;
        notificationList.get(pos).progressIndeterminate = new_noti.progressIndeterminate;
    }


    /**
     * A color of 0 is replaced by the wallpaper color when material color is enabled, otherwise by
     * the saved default. A color with every channel above 220 becomes rgb(94,123,136). For
     * example, 0xF0F0F0 is replaced and 0xDCDCDC (220 per channel) is kept.
     */
    private int getIconColor(int color) {
        if (color == 0) {
            if (Constants.isUseMaterialColor(mContext)) {
                color = Constants.getWallpaperColor(mContext);
            } else {
                color = mContext.prefManager.getDefaultColor();
            }
        } else if (Color.red(color) > 220 && Color.blue(color) > 220 && Color.green(color) > 220) {
            color = Color.rgb(94, 123, 136);
        }
        return color;
    }

    /**
     * True for two fixed cases: one package when its template is empty, another when its id is
     * "0". A true result keeps the notification out of the group's keyMap.
     */
    private boolean isSameItem(Notification noti) {
        if (noti.pack.equals("com.whatsapp") && noti.template.equals("")) {
            return true;
        } else if (noti.pack.equals("com.google.android.gm") && noti.id.equals("0")) {
            return true;
        }
        return false;
    }

    /**
     * Shows the saved profile image when its path is set and the file exists, loading it with
     * Glide; otherwise it shows the default drawable. An empty user name shows the default name
     * string.
     */
    public void updateProfileInfo() {
        CircleImageView profileIcon = view.findViewById(R.id.profile_icon);
        TextView userName = view.findViewById(R.id.user_name);

        if (Constants.getUserImage(mContext) == null) {
            profileIcon.setImageResource(R.drawable.profile_icon);
        } else if (new File(Constants.getUserImage(mContext)).exists()) {
            Glide.with(mContext).load(Constants.getUserImage(mContext)).into(profileIcon);
        } else {
            profileIcon.setImageResource(R.drawable.profile_icon);
        }

        if (!Constants.getUserName(mContext).equals("")) {
            userName.setText(Constants.getUserName(mContext));
        } else {
            userName.setText(R.string.user_name_default);
        }
    }

    /**
     * Appends the tapped digit to passcode. A view with any other id adds nothing, but the phone
     * still vibrates.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.lnum1:
                passcode = passcode + "1";
                break;
            case R.id.lnum2:
                passcode = passcode + "2";
                break;
            case R.id.lnum3:
                passcode = passcode + "3";
                break;
            case R.id.lnum4:
                passcode = passcode + "4";
                break;
            case R.id.lnum5:
                passcode = passcode + "5";
                break;
            case R.id.lnum6:
                passcode = passcode + "6";
                break;
            case R.id.lnum7:
                passcode = passcode + "7";
                break;
            case R.id.lnum8:
                passcode = passcode + "8";
                break;
            case R.id.lnum9:
                passcode = passcode + "9";
                break;
            case R.id.lnum0:
                passcode = passcode + "0";
                break;
        }
        // Dots are redrawn only up to four digits. During the 600 ms wait after a correct PIN,
        // further taps make passcode longer than four, so they only vibrate.
        if (passcode.length() <= 4)
            FeelDot(passcode.trim());
        vibratePhone(20);
    }

    /**
     * The Vibrator is fetched on every call, but it vibrates only when the vibrate setting is on,
     * for the given number of milliseconds.
     */
    private void vibratePhone(int time) {
        Vibrator v = (Vibrator) mContext.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (MySettings.getVibrate(mContext)) {
            v.vibrate(time);
        }
    }

    /**
     * Redraws the four PIN dots for the digits entered: one filled dot per digit and open dots for
     * the rest.
     */
    private void FeelDot(String digits) {
        // Length 0 goes through clearImageDots, which also empties passcode. Lengths 1 to 3 set
        // all four dots explicitly. Length 4 fills the last dot and checks the PIN.
        Resources res = mContext.getResources();
        Bitmap filledDot = ((BitmapDrawable) res.getDrawable(R.drawable.feelpass)).getBitmap();
        Bitmap openDot = ((BitmapDrawable) res.getDrawable(R.drawable.openpass)).getBitmap();
        if (digits.length() == 0) {
            clearImageDots();
        }

        if (digits.length() == 1) {
            ((ImageView) view.findViewById(R.id.imgpass1)).setImageBitmap(filledDot);
            ((ImageView) view.findViewById(R.id.imgpass2)).setImageBitmap(openDot);
            ((ImageView) view.findViewById(R.id.imgpass3)).setImageBitmap(openDot);
            ((ImageView) view.findViewById(R.id.imgpass4)).setImageBitmap(openDot);
        }
        if (digits.length() == 2) {
            ((ImageView) view.findViewById(R.id.imgpass1)).setImageBitmap(filledDot);
            ((ImageView) view.findViewById(R.id.imgpass2)).setImageBitmap(filledDot);
            ((ImageView) view.findViewById(R.id.imgpass3)).setImageBitmap(openDot);
            ((ImageView) view.findViewById(R.id.imgpass4)).setImageBitmap(openDot);
        }
        if (digits.length() == 3) {
            ((ImageView) view.findViewById(R.id.imgpass1)).setImageBitmap(filledDot);
            ((ImageView) view.findViewById(R.id.imgpass2)).setImageBitmap(filledDot);
            ((ImageView) view.findViewById(R.id.imgpass3)).setImageBitmap(filledDot);
            ((ImageView) view.findViewById(R.id.imgpass4)).setImageBitmap(openDot);
        }
        // Only the fourth dot is set here, because digits arrive one at a time and the length-3
        // call has already filled the first three.
        if (digits.length() == 4) {
            ((ImageView) view.findViewById(R.id.imgpass4)).setImageBitmap(filledDot);
            // A match waits 600 ms so the fourth filled dot is visible, then unlocks through
            // clearAll, which also resets passcode.
            if (MySettings.getPassword(mContext).equals(digits)) {
                view.findViewById(R.id.imgpass4).postDelayed(new Runnable() {
                    public void run() {
                        clearAll();
                    }
                }, 600);
            } else {
                try {
                    view.findViewById(R.id.shakelayout).startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.shake));
                    vibratePhone(200);
                    // A wrong PIN shakes the pad, vibrates for 200 ms, and clears everything; the
                    // recursive call with an empty string takes only the length-0 branch, so it
                    // ends.
                    passcode = "";
                    FeelDot("");
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Sets all four dots to open and also empties passcode. FeelDot("") and clearAll both rely on
     * that reset.
     */
    private void clearImageDots() {
        Resources res = mContext.getResources();
        Bitmap openDot = ((BitmapDrawable) res.getDrawable(R.drawable.openpass)).getBitmap();
        ((ImageView) view.findViewById(R.id.imgpass1)).setImageBitmap(openDot);
        ((ImageView) view.findViewById(R.id.imgpass2)).setImageBitmap(openDot);
        ((ImageView) view.findViewById(R.id.imgpass3)).setImageBitmap(openDot);
        ((ImageView) view.findViewById(R.id.imgpass4)).setImageBitmap(openDot);
        passcode = "";
    }

    /**
     * The shared unlock step: it plays a sound, vibrates, resets the hint label, clears the PIN
     * state, and then lets the service finish through ClearAll.
     */
    private void clearAll() {
        mContext.utils.playSound();
        mContext.utils.vibrate();
        ((TextView) view.findViewById(R.id.txt_emergency)).setText("Hint");
        clearImageDots();
        mContext.ClearAll();
    }
}
