/*
 * Wraps the greenrobot EventBus default instance in static methods, so callers can post events,
 * register subscribers and remove sticky events without holding a bus. The first call to any
 * method creates the single manager. Its constructor installs the configured default bus before
 * EventBus.getDefault() is read. The manager also counts the subscribers registered as push
 * notification handlers, and hasPushHandlers reports whether that count is above zero.
 */
package com.aldevex.events;

import de.greenrobot.event.EventBus;

import logging.core.Logger;

public class EventBusManager {

    /**
     * Created lazily by getBus or getInstance; creating it installs the default bus, so it must
     * exist before EventBus.getDefault() is used.
     */
    private static EventBusManager instance;

    /**
     * Raised by registerPushHandler and lowered by unregisterPushHandler, each only when its
     * isHandler flag is true.
     */
    private int pushHandlerCount = 0;


    public static boolean hasPushHandlers() {

        return EventBusManager.getInstance().pushHandlerCount > 0;
    }

    /**
     * True when the bus has at least one subscriber method for events of the given class, not when
     * an object of that class is registered.
     */
    public static boolean isRegistered(Class<?> subscriberClass) {

        return EventBusManager.getBus().hasSubscriberForEvent(subscriberClass);
    }

    // Makes sure the default bus has been set up before handing it out.
    private static EventBus getBus() {

        if (instance == null) {

            instance = new EventBusManager();
        }

        return EventBus.getDefault();
    }

    private static EventBusManager getInstance() {

        if (instance == null) {

            instance = new EventBusManager();
        }

        return instance;
    }

    // Builds and installs the default bus once.
    private EventBusManager() {

        EventBus.builder()
              .logNoSubscriberMessages(false)
              .installDefaultEventBus();
    }

    // Posts the event.
    public static void post(Object event) {

        EventBusManager.getBus().post(event);
    }

    // Posts the event as sticky: it is kept and handed to later sticky registrations.
    public static void postSticky(Object event) {

        EventBusManager.getBus().postSticky(event);
    }

    public static void register(Object subscriber) {

        EventBusManager.getBus().register(subscriber);
    }

    public static void registerPushHandler(Object subscriber, boolean isHandler) {

        // Registers only when the subscriber is not yet on the bus, so repeated calls do not
        // register it twice; the count below still rises on every call with isHandler true.
        if (!EventBusManager.getBus().isRegistered(subscriber)) {

            EventBusManager.register(subscriber);
        }

        if (isHandler) {

            EventBusManager.getInstance().pushHandlerCount++;
            Logger.log("Push notification handler count: " + EventBusManager.getInstance().pushHandlerCount);
        }
    }

    public static void ensureRegistered(Object subscriber) {

        // registerSticky also delivers the sticky events already kept to the new subscriber's
        // matching methods.
        if (!EventBusManager.getBus().isRegistered(subscriber)) {
            EventBusManager.getBus().registerSticky(subscriber);
        }
    }

    public static void clearStickyEvents() {

        // Removes the kept sticky event of each of these three types, by class.
        EventBusManager.getBus().removeStickyEvent(StickyMessageEvent.class);
        EventBusManager.getBus().removeStickyEvent(StickyStateEvent.class);
        EventBusManager.getBus().removeStickyEvent(StickyResultEvent.class);
    }

    // Removes the sticky event; true if it was the one kept.
    public static boolean removeStickyEvent(Object event) {

        return EventBusManager.getBus().removeStickyEvent(event);
    }

    public static void unregister(Object subscriber) {

        EventBusManager.getBus().unregister(subscriber);
    }

    public static void unregisterPushHandler(Object subscriber, boolean isHandler) {

        EventBusManager.unregister(subscriber);

        if (isHandler) {

            EventBusManager.getInstance().pushHandlerCount--;
            Logger.log("Push notification handler count: " + EventBusManager.getInstance().pushHandlerCount);
        }
    }
}
