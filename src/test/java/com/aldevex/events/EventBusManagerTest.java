/*
 * Checks EventBusManager through a Subscriber whose two onEvent overloads record each
 * CalendarEvent and StickyStateEvent they receive. The tests cover delivery only while registered,
 * sticky delivery to a subscriber registered after the post, removing one sticky event, and
 * clearing all of them.
 */
package com.aldevex.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventBusManagerTest {

    public static class Subscriber {
        /**
         * Kept in delivery order so that whole lists can be compared.
         */
        final List<Object> seen = new ArrayList<>();

        public void onEvent(CalendarEvent event) {
            seen.add(event);
        }

        public void onEvent(StickyStateEvent event) {
            seen.add(event);
        }
    }

    @Test
    public void postReachesRegisteredSubscribersOnly() {
        Subscriber subscriber = new Subscriber();
        CalendarEvent first = new CalendarEvent(new Date(1), new Date(2));
        EventBusManager.register(subscriber);
        // Takes an event class and is true once a subscriber handling that class is registered.
        assertTrue(EventBusManager.isRegistered(CalendarEvent.class));
        EventBusManager.post(first);
        EventBusManager.unregister(subscriber);
        EventBusManager.post(new CalendarEvent(new Date(3), new Date(4)));
        assertEquals(List.of(first), subscriber.seen);
    }

    @Test
    public void stickyEventReachesLaterRegistrationUntilRemoved() {
        CalendarEvent sticky = new CalendarEvent(new Date(5), new Date(6));
        EventBusManager.postSticky(sticky);
        Subscriber late = new Subscriber();
        // Called twice, yet the sticky event arrives once, so the second call neither registers
        // again nor redelivers.
        EventBusManager.ensureRegistered(late);
        EventBusManager.ensureRegistered(late);
        assertEquals(List.of(sticky), late.seen);
        EventBusManager.unregister(late);

        // True when the event was removed, and false the second time, when it is already gone.
        assertTrue(EventBusManager.removeStickyEvent(sticky));
        assertFalse(EventBusManager.removeStickyEvent(sticky));
        Subscriber later = new Subscriber();
        EventBusManager.ensureRegistered(later);
        EventBusManager.unregister(later);
        assertTrue(later.seen.isEmpty());
    }

    @Test
    public void appStartClearsTheAppsStickyEvents() {
        EventBusManager.postSticky(new StickyStateEvent());
        // Clears the sticky StickyStateEvent, so a subscriber registered afterwards gets nothing.
        EventBusManager.clearStickyEvents();
        Subscriber subscriber = new Subscriber();
        EventBusManager.ensureRegistered(subscriber);
        EventBusManager.unregister(subscriber);
        assertTrue(subscriber.seen.isEmpty());
    }
}
