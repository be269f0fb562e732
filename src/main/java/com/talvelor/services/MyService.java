/*
 * Runs as a foreground service with an ongoing low-importance notification and, while it is alive,
 * listens for the screen turning off. On each screen-off it checks two stored settings. If the
 * lock screen is enabled, it sends an in-process broadcast asking for the lock screen. If auto
 * wallpaper is on, it starts a background fetch that applies the next wallpaper. The receiver is
 * registered in onCreate and unregistered in onDestroy, so it only reacts between those two calls.
 */
package com.talvelor.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.talvelor.activites.HomeActivity;
import com.talvelor.utils.Constants;
import com.talvelor.utils.MySettings;

/**
 * Foreground service that keeps the lock screen going: on screen-off it asks for the lock screen
 * while it is enabled, and applies the next wallpaper while auto change is on.
 */
public class MyService extends Service {
    /**
     * The same id is used to create the channel on Android 8 and later and to build the
     * notification, so the two must stay equal.
     */
    static final String CHANNEL_ID = "lock_screen";
    static final int NOTIFICATION_ID = 1001;

    /**
     * Screen-off is only delivered to receivers registered at run time, which is why this one is
     * registered in onCreate.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) return;
            if (MySettings.getLockscreen(context)) {
                // LocalBroadcastManager delivers only inside this process, so the lock screen side
                // must register for this exact action string there.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.system.request.show.lock.screen"));
            }
            if (Constants.getAutoWallpaperEnable(context)) {
                // Returns at once; the download and save run on a new thread, one per screen-off.
                Constants.getWallpaperList(context, true);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android 8; creating one again with the same id keeps the
            // user's changes to it.
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Lock screen", NotificationManager.IMPORTANCE_LOW));
        }
        // FLAG_IMMUTABLE is given because Android 12 and later require every PendingIntent to
        // state its mutability.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, HomeActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Lock screen is on")
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
        ContextCompat.registerReceiver(this, screenReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF), ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after killing it; the intent may
        // then be null, which does no harm since it is not read.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the service.
        unregisterReceiver(screenReceiver);
        // true also removes the ongoing notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
