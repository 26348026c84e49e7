package com.amazon.diagnostics.notifications;

/**
 * Notification message with a title and a text, used to show notifications
 * to the user.
 */
public class NotificationMessage {
    /**
     * Both fields are set only through the private setters, so they are never null; equals and
     * hashCode rely on that.
     */
    private String message; 
    private String title; 

    /**
     * @return the notification message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * @param value set the notification message.
     */
    private void setMessage(String value) {
        if (value == null) {
            this.message = "";
        }
        else
            this.message = value;
    }

    /**
     * @return the notification message title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * @param value set the notification message title.
     */
    private void setTitle(String value) {
        if (value == null) {
            // Default title, also used by the message-only constructor.
            this.title = "Warning";
        }
        else
            this.title = value;
    }
    
    /**
     * @param title the notification message title.
     * @param message the notification message.
     */
    public NotificationMessage(String title, String message) {
        setMessage(message);
        setTitle(title);
    }
    
    /**
     * @param message the notification message, shown with the default title.
     */
    public NotificationMessage(String message) {
        // Passes a null title so setTitle applies the default.
        this(null, message);
    }
    
    /**
     * checking hash code of this notification.
     */
    @Override
    public int hashCode() {
        // Sum of both hashes, which stays consistent with equals comparing title and message.
        return getMessage().hashCode() + getTitle().hashCode();
    }
    
    /**
     * @return true if the provided object is equal, else false.
     */
    @Override
    public boolean equals(Object obj) {
        // comparing types
        if (!(obj instanceof NotificationMessage)) {
            // Also covers null, since instanceof is false for null.
            return false;
        }
        // Check if o is an alias of this
        if (obj == this) {
            return true;
        }
        NotificationMessage rhs = (NotificationMessage) obj;
        // fields equality check
        return rhs.getTitle().equals(this.getTitle()) && rhs.getMessage().equals(this.getMessage());
    }
}
