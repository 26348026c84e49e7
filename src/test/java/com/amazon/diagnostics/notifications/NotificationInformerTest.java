/*
 * Uses the static, shared notification queue: the first notification is announced once as a
 * lastMessage property change, and it can be taken back exactly once.
 */
package com.amazon.diagnostics.notifications;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NotificationInformerTest {

    @Test
    void aNotificationIsQueuedHeardOnceAndTakenBack() {
        List<PropertyChangeEvent> heard = new ArrayList<>();
        NotificationInformer.getNotificationsQueue().addPropertyChangeListener(heard::add);

        // The one-argument form gets the title Warning, and that is what makes the next call a
        // duplicate.
        NotificationInformer.addNotification("disk almost full");
        // The same title and text again is ignored and not announced.
        NotificationInformer.addNotification("Warning", "disk almost full");

        assertEquals(1, heard.size());
        assertEquals("lastMessage", heard.get(0).getPropertyName());
        NotificationMessage taken = NotificationInformer.getLastNotificationAndRemove();
        assertEquals("Warning/disk almost full", taken.getTitle() + "/" + taken.getMessage());
        // The first take left the queue empty, so taking again throws rather than returning null.
        assertThrows(IndexOutOfBoundsException.class, NotificationInformer::getLastNotificationAndRemove);
    }
}
