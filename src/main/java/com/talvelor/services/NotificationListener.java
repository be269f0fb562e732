/*
 * Callback receiving the notification entity that an item click refers to.
 */
package com.talvelor.services;

import com.talvelor.entity.Notification;

public interface NotificationListener {
    void onItemClicked(Notification notification);
}
