package com.google.firebase.inject;

/**
 * firebase-components' Provider (the library is not on the class path): supplies one value.
 */
public interface Provider<T> {
    T get();
}
