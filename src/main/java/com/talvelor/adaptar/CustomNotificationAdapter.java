/*
 * Binds a list of Notification entities to RecyclerView rows, one row per element, in list order.
 * The adapter keeps the caller's list itself, so changes to it need the usual notify calls before
 * they show.
 */
package com.talvelor.adaptar;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.R;
import com.talvelor.entity.Notification;
import com.talvelor.services.NotificationListener;

import java.util.ArrayList;

/** One row per notification: icon, app name, title, text and time. A tap calls the listener. */
public class CustomNotificationAdapter extends RecyclerView.Adapter<CustomNotificationAdapter.ViewHolder> {
    private final Context mContext;
    private final ArrayList<Notification> notifications;
    private final NotificationListener listener;

    public CustomNotificationAdapter(Context mContext, ArrayList<Notification> notifications, NotificationListener listener) {
        this.mContext = mContext;
        this.notifications = notifications;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.notification_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Notification n = notifications.get(position);
        holder.icon.setImageBitmap(n.icon);
        // Tints the app icon with the notification's colour.
        holder.icon.setColorFilter(n.color);
        holder.appName.setText(n.app_name);
        holder.title.setText(n.tv_title);
        holder.text.setText(n.tv_text);
        // Formats postTime with the device's time format, so it follows the 12- or 24-hour
        // setting.
        holder.time.setText(DateFormat.getTimeFormat(mContext).format(n.postTime));
        // The lambda captures the entity bound to this row, so a recycled view reports the
        // notification it was last bound to.
        holder.itemView.setOnClickListener(v -> listener.onItemClicked(n));
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    /**
     * Looks up the five views once for each inflated row, so binding does no view search.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView appName, title, text, time;

        ViewHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.iv_app_icon);
            appName = view.findViewById(R.id.tv_app_name);
            title = view.findViewById(R.id.tv_title);
            text = view.findViewById(R.id.tv_text);
            time = view.findViewById(R.id.tv_time);
        }
    }
}
