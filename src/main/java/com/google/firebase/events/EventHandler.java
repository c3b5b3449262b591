package com.google.firebase.events;

/**
 * firebase-components' EventHandler (the library is not on the class path).
 */
public interface EventHandler<T> {
    void handle(Event<T> event);
}
