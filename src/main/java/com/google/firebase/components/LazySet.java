package com.google.firebase.components;

import com.google.firebase.inject.Provider;

import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;
import java.util.Set;

/**
 * firebase-components' LazySet (the library is not on the class path): collects the providers of
 * a set's elements.
 */
public class LazySet<T> {
    private final Set<Provider<T>> providers = Collections.newSetFromMap(new ConcurrentHashMap<>());

    public synchronized void add(Provider<T> provider) {
        providers.add(provider);
    }
}
