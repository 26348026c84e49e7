package com.amazon.diagnostics.notifications;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

 /**
 * This class will hold and maintain a list of all notification objects.
 * @see PropertyChangeListener
 */

public class NotificationsQueue {

    private List<NotificationMessage> notificationList; 
    private PropertyChangeSupport propertyChangeSupport;

    /**
     * Default constructor
     */
    public NotificationsQueue() {
        propertyChangeSupport = new PropertyChangeSupport(this);
        notificationList = new ArrayList<NotificationMessage>();
    }

    /**
     * Fetches and removes the last notification in the list.
     * @return notification message
     */
    public synchronized NotificationMessage getLastNotificationAndRemove(){
        NotificationMessage message = getLastNotification();
        // remove(Object) drops the first equal element; duplicates are never added, so that is the
        // element just read.
        notificationList.remove(message);
        return message;
    
    }
    
    /**
     * @return the last notification in the list.
     */
    public NotificationMessage getLastNotification(){
        // Throws IndexOutOfBoundsException when the list is empty.
        return this.notificationList.get(notificationList.size() - 1);
    }
    
    /**
     * Function for adding notifications to the queue in case it is not exist.
     * @param message The notification to check and add if needed.
     */
    protected synchronized void addMessageIfNotExists(NotificationMessage message){
        // Equality is title plus text, so an identical notification is ignored and fires no event.
        if (!notificationList.contains(message)){
            this.notificationList.add(message);
            // The old value is null, so the event always fires; listeners run on the caller's
            // thread while the queue lock is held.
            propertyChangeSupport.firePropertyChange("lastMessage", null, message);
        }
    }
    
    
    /**
     * Add a property change listener.
     * @param pcl property change listener to be added.
     */
    public void addPropertyChangeListener(PropertyChangeListener pcl) {
        propertyChangeSupport.addPropertyChangeListener(pcl);
    }

    /**
     * Remove a property change listener.
     * @param pcl property change listener to be removed.
     */
    public void removePropertyChangeListener(PropertyChangeListener pcl) {
        propertyChangeSupport.removePropertyChangeListener(pcl);
    }
}
