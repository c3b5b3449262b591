package com.google.firebase.events;

/**
 * firebase-components' Event (the library is not on the class path): what DispatchTask passes to
 * an EventHandler.
 */
public class Event<T> {
}
