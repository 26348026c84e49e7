package com.amazon.diagnostics.notifications;

/**
 * A <code>NotificationInformer</code> class to get, add new, and remove notification
 * objects from the list of notifications.
 */
public final class NotificationInformer {

    /**
     * Pure static data class, not allowed initializing an instance
     */
    private NotificationInformer() {
    }

    /**
     * Single queue shared by every caller; both getters below return this same instance.
     */
    private static NotificationsQueue  notificationsQueue = new NotificationsQueue();

    /**
     * Unlike getNotificationsQueue, this getter does not take the class lock.
     */
    public static NotificationsQueue getNotificationList() {
        return notificationsQueue;
    }

    /**
     * The overall queue of notification objects in the system.
     */
    public static synchronized NotificationsQueue getNotificationsQueue() {
        return notificationsQueue;
    }

    /**
     * Add a new notification to the system. This function creates the
     * notification object and checks that it is not already on the list.
     * 
     * @param title The message title.
     * @param msg The message text.
     */
    public static synchronized void addNotification(String title, String msg){
        // A null title becomes "Warning" and null text becomes empty, so duplicates are detected
        // on those normalized values.
        NotificationMessage message = new NotificationMessage(title, msg);
        notificationsQueue.addMessageIfNotExists(message);
    }

    /**
     * Add a new notification to the system. This function creates the
     * notification object and checks that it is not already on the list.
     * 
     * @param msg The message text (no title).
     */
    public static synchronized void addNotification(String msg) {
         NotificationMessage message = new NotificationMessage(msg);
         notificationsQueue.addMessageIfNotExists(message);
    }

    /**
     * Get the last notification in the list and remove it.
     * 
     * @return The last notification in the list.
     */
    public static synchronized NotificationMessage getLastNotificationAndRemove() {
        // Throws IndexOutOfBoundsException when the queue is empty.
        return notificationsQueue.getLastNotificationAndRemove();
    }
    

}
