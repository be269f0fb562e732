/*
 * Runs as the system's notification listener and turns each notification event into a local
 * broadcast of flattened extras. On connect it stores itself in a static field and replays every
 * active notification as added. Posts send the same payload with isAdded true, and removals send
 * it with isAdded false. Images are turned into PNG bytes so they can travel inside the intent.
 * Other classes reach the running listener through getInstance, which is null whenever it is not
 * connected, to cancel one notification by key or all of them.
 */
package com.talvelor.services;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Hands the phone's notifications to the lock screen: each post or removal goes out as one local
 * broadcast with the extras LockScreenView.updateNotificationList reads.
 */
public class NotificationService extends NotificationListenerService {
    /**
     * Set only between connect and disconnect or destroy, and read from other classes without
     * locking.
     */
    private static NotificationService instance;

    /**
     * Callers must check for null: before notification access is granted, or after a disconnect,
     * there is no instance.
     */
    public static NotificationService getInstance() {
        return instance;
    }

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        instance = this;
        // Replays what was already showing, since the posted callback only covers notifications
        // that arrive after connecting.
        sendActiveNotifications();
    }

    /** Hands every notification already posted on to the lock screen. */
    public void sendActiveNotifications() {
        StatusBarNotification[] active = getActiveNotifications();
        // getActiveNotifications can return null, for instance when the listener is not bound,
        // hence the check.
        if (active != null) for (StatusBarNotification sbn : active) send(sbn, true);
    }

    @Override
    public void onListenerDisconnected() {
        instance = null;
        super.onListenerDisconnected();
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        send(sbn, true);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // A removal carries the same full payload with isAdded false, so receivers match it by the
        // key extra.
        send(sbn, false);
    }

    public void cancelNotificationById(String key) {
        // Expects the value sent as the key extra; the system ignores the call for notifications a
        // listener may not clear.
        cancelNotification(key);
    }

    public void cancelNotifications() {
        cancelAllNotifications();
    }

    /**
     * Builds one intent per event. The action has this app's package name appended, so receivers
     * must register for the same joined string. Missing extras arrive as null for texts, 0 for the
     * progress ints and false for the flags, because those are the Bundle getters' fallbacks. The
     * id travels as a string and the template as its short class name.
     */
    private void send(StatusBarNotification sbn, boolean added) {
        Notification n = sbn.getNotification();
        Bundle ex = n.extras;
        Intent intent = new Intent("from_notification_service" + getPackageName())
                .putExtra("key", sbn.getKey())
                .putExtra("package", sbn.getPackageName())
                .putExtra("id", String.valueOf(sbn.getId()))
                .putExtra("group_key", sbn.getGroupKey())
                .putExtra("tag", sbn.getTag())
                .putExtra("uId", sbn.getUid())
                .putExtra("isAppGroup", sbn.isAppGroup())
                .putExtra("isGroup", sbn.isGroup())
                .putExtra("isOngoing", sbn.isOngoing())
                .putExtra("isClearable", sbn.isClearable())
                .putExtra("postTime", sbn.getPostTime())
                .putExtra("isAdded", added)
                .putExtra("appName", appName(sbn.getPackageName()))
                .putExtra("color", n.color)
                .putExtra("pendingIntent", n.contentIntent)
                .putExtra("title", ex.getCharSequence(Notification.EXTRA_TITLE))
                .putExtra("text", ex.getCharSequence(Notification.EXTRA_TEXT))
                .putExtra("bigText", ex.getCharSequence(Notification.EXTRA_BIG_TEXT))
                .putExtra("titleBig", ex.getCharSequence(Notification.EXTRA_TITLE_BIG))
                .putExtra("subText", ex.getCharSequence(Notification.EXTRA_SUB_TEXT))
                .putExtra("summaryText", ex.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))
                .putExtra("info_text", ex.getCharSequence(Notification.EXTRA_INFO_TEXT))
                .putExtra("substName", ex.getCharSequence("android.substName"))
                .putExtra("progressMax", ex.getInt(Notification.EXTRA_PROGRESS_MAX))
                .putExtra("progress", ex.getInt(Notification.EXTRA_PROGRESS))
                .putExtra("progressIndeterminate", ex.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
                .putExtra("showChronometer", ex.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
                .putExtra("isGroupConversation", ex.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION))
                .putExtra("template", templateName(ex.getString(Notification.EXTRA_TEMPLATE)))
                .putExtra("icon", png(n.getSmallIcon()))
                .putExtra("largeIcon", png(n.getLargeIcon()))
                .putExtra("picture", png(ex.getParcelable(Notification.EXTRA_PICTURE)));
        // Only added when the notification has actions, so receivers read a null list otherwise.
        if (n.actions != null) intent.putParcelableArrayListExtra("actions", new ArrayList<>(Arrays.asList(n.actions)));
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Falls back to the package name itself when the package cannot be looked up.
     */
    private String appName(String pack) {
        try {
            PackageManager pm = getPackageManager();
            return pm.getApplicationLabel(pm.getApplicationInfo(pack, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return pack;
        }
    }

    /** "android.app.Notification$InboxStyle" -> "InboxStyle". */
    private static String templateName(String template) {
        // With no '$', lastIndexOf gives -1 and the whole string is kept; a missing template
        // becomes "".
        return template == null ? "" : template.substring(template.lastIndexOf('$') + 1);
    }

    /**
     * Returns null for anything that is neither a Bitmap nor an Icon, and for an Icon whose
     * drawable does not load.
     */
    private byte[] png(Object image) {
        Bitmap bitmap = null;
        if (image instanceof Bitmap) bitmap = (Bitmap) image;
        else if (image instanceof Icon) {
            Drawable drawable = ((Icon) image).loadDrawable(this);
            if (drawable instanceof BitmapDrawable) bitmap = ((BitmapDrawable) drawable).getBitmap();
            else if (drawable != null) {
                // Drawables with no intrinsic size, such as plain colours, report -1, so 48 px is
                // used for that side; a 24 by -1 drawable becomes a 24 by 48 bitmap.
                int w = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
                int h = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                // Bounds must be set before drawing, or the drawable paints into an empty
                // rectangle.
                drawable.setBounds(0, 0, w, h);
                drawable.draw(new Canvas(bitmap));
            }
        }
        if (bitmap == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 is ignored and transparency is kept.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
