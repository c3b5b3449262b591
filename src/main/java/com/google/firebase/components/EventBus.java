package com.google.firebase.components;

import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;

import java.util.Map;

/**
 * The firebase-components EventBus lambda DispatchTask calls (the library is not on the class
 * path): notifyHandler hands the event to the handler kept as the entry's key.
 */
public final class EventBus {
    private EventBus() {
    }

    public static void notifyHandler(Map.Entry entry, Event event) {
        ((EventHandler) entry.getKey()).handle(event);
    }
}
