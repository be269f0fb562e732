/*
 * Feeds a RecyclerView one icon cell per Notification in the list given to the constructor, and
 * can slide a cell out and then drop its entry. The list reference is stored as passed, so
 * getItemCount, onBindViewHolder and the removal in setAnimation all act on the caller's list.
 * Each cell's ImageView shows the notification's bitmap, tinted with its colour unless it comes
 * from the system UI package.
 */
package com.talvelor.adaptar;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.R;
import com.talvelor.entity.Notification;
import com.talvelor.services.NotificationService;

import java.util.ArrayList;

public class CustomNotificationIconAdapter extends RecyclerView.Adapter<CustomNotificationIconAdapter.ViewHolder> {
    ViewGroup viewGroup;
    private final Context mContext;
    private final ArrayList<Notification> notifications;

    public CustomNotificationIconAdapter(Context mContext, ArrayList<Notification> notifications) {
        this.mContext = mContext;
        this.notifications = notifications;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows no cells instead of failing.
        if (notifications != null) {
            return notifications.size();
        } else {
            return 0;
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        viewGroup = parent;
        View view = inflater.inflate(R.layout.notification_icon_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every bind clears long-press handling, so a recycled cell never keeps a listener from an
        // earlier use.
        holder.itemView.setOnLongClickListener(null);
        holder.itemView.setLongClickable(false);

        Notification n = notifications.get(holder.getAbsoluteAdapterPosition());

        if (n.icon != null) {
            holder.iv_icon.setImageBitmap(n.icon);
            // Bitmaps from the system UI package keep whatever filter the view already has; all
            // others are tinted with the notification's colour.
            if (!n.pack.equals("com.android.systemui")) {
                holder.iv_icon.setColorFilter(n.color);
            }
        } else {
            // Without a bitmap the drawable is cleared so the cell does not show an icon left from
            // a recycled binding.
            holder.iv_icon.setImageDrawable(null);
        }
    }

    // Slides the view out, then removes the item at the given position
    public void setAnimation(View viewToAnimate, final int positionToRemove, int duration) {
        // Fill-after holds the view in its slid-out end state until the removal below updates the
        // list.
        Animation animation = AnimationUtils.loadAnimation(mContext, android.R.anim.slide_out_right);
        viewToAnimate.startAnimation(animation);
        animation.setDuration(duration);
        animation.setFillAfter(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // The bound check covers a list that shrank while the slide ran: positionToRemove
                // 3 with a list now of size 3 skips the removal, the notify and the service call.
                if (positionToRemove < notifications.size()) {
                    notifications.remove(positionToRemove);
                    notifyItemRemoved(positionToRemove);
                    // The cancel call only goes out when the service's static instance exists.
                    if (NotificationService.getInstance() != null) {
                        NotificationService.getInstance().cancelNotifications();
                    }
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    // stops a running animation when the view is detached
    @Override
    public void onViewDetachedFromWindow(ViewHolder holder) {
        // Clearing stops an in-progress slide-out on a view that is leaving the window, so a
        // reused view does not carry it on.
        holder.clearAnimation();
        super.onViewDetachedFromWindow(holder);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private final View mRootLayout;
        private final ImageView iv_icon;

        public ViewHolder(View view) {
            super(view);

            mRootLayout = view;
            iv_icon = mRootLayout.findViewById(R.id.iv_icon);
            // New cells start with a black filter, which system UI icons keep because binding
            // skips the tint for them.
            iv_icon.setColorFilter(Color.BLACK);
        }

        public void clearAnimation() {
            mRootLayout.clearAnimation();
        }
    }
}
