/*
 * Holds one notification as plain public fields, all set by the constructor in their declared
 * order; nothing here checks or derives a value. keyMap starts empty and keeps children keyed by
 * string.
 */
package com.talvelor.entity;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** One notification as the lock screen shows it; children of its group are kept in keyMap. */
public class Notification {
    public String id;
    public Bitmap icon;
    public Bitmap senderIcon;
    public CharSequence tv_title;
    public CharSequence tv_text;
    public int count;
    public String pack;
    /**
     * CustomNotificationAdapter formats this value as a time of day.
     */
    public long postTime;
    public PendingIntent pendingIntent;
    /**
     * A raw ArrayList: element types are not checked when compiling, so readers have to cast.
     */
    public ArrayList actions;
    public CharSequence bigText;
    public String app_name;
    public boolean isClearable;
    /**
     * CustomNotificationAdapter tints the app icon with this colour.
     */
    public int color;
    public Bitmap picture;
    public String groupKey;
    public String key;
    public boolean isGroupConversation;
    public boolean isAppGroup;
    public boolean isGroup;
    public boolean isOngoing;
    public String tag;
    public int uId;
    public String template;
    public CharSequence substName;
    public CharSequence subText;
    public CharSequence titleBig;
    public CharSequence infoText;
    public int progressMax;
    public int progress;
    public boolean progressIndeterminate;
    public CharSequence summaryText;
    public boolean showChronometer;
    /**
     * Keeps insertion order, so iterating gives children in the order they were put in.
     */
    public Map<String, Notification> keyMap = new LinkedHashMap<>();

    /**
     * Thirty-three parameters in field order; many share a type, so two swapped arguments still
     * compile.
     */
    public Notification(String id, Bitmap icon, Bitmap senderIcon, CharSequence tv_title, CharSequence tv_text, int count,
                        String pack, long postTime, PendingIntent pendingIntent, ArrayList actions, CharSequence bigText,
                        String app_name, boolean isClearable, int color, Bitmap picture, String groupKey, String key,
                        boolean isGroupConversation, boolean isAppGroup, boolean isGroup, boolean isOngoing, String tag,
                        int uId, String template, CharSequence substName, CharSequence subText, CharSequence titleBig,
                        CharSequence infoText, int progressMax, int progress, boolean progressIndeterminate,
                        CharSequence summaryText, boolean showChronometer) {
        this.id = id;
        this.icon = icon;
        this.senderIcon = senderIcon;
        this.tv_title = tv_title;
        this.tv_text = tv_text;
        this.count = count;
        this.pack = pack;
        this.postTime = postTime;
        this.pendingIntent = pendingIntent;
        this.actions = actions;
        this.bigText = bigText;
        this.app_name = app_name;
        this.isClearable = isClearable;
        this.color = color;
        this.picture = picture;
        this.groupKey = groupKey;
        this.key = key;
        this.isGroupConversation = isGroupConversation;
        this.isAppGroup = isAppGroup;
        this.isGroup = isGroup;
        this.isOngoing = isOngoing;
        this.tag = tag;
        this.uId = uId;
        this.template = template;
        this.substName = substName;
        this.subText = subText;
        this.titleBig = titleBig;
        this.infoText = infoText;
        this.progressMax = progressMax;
        this.progress = progress;
        this.progressIndeterminate = progressIndeterminate;
        this.summaryText = summaryText;
        this.showChronometer = showChronometer;
    }
}
