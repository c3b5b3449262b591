package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * firebase-components' OptionalProvider (the library is not on the class path): a provider whose
 * delegate is set later.
 */
public class OptionalProvider<T> implements Provider<T> {
    private volatile Provider<T> delegate;

    public void set(Provider<T> provider) {
        delegate = provider;
    }

    @Override
    public T get() {
        Provider<T> provider = delegate;
        return provider == null ? null : provider.get();
    }
}
