package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * The two ComponentRuntime lambdas DispatchTask calls (firebase-components is not on the class
 * path): setOptionalProvider hands an instance provider to its OptionalProvider, addToLazySet
 * adds a provider to a LazySet.
 */
public final class ComponentRuntime {
    private ComponentRuntime() {
    }

    public static void setOptionalProvider(OptionalProvider optionalProvider, Provider provider) {
        optionalProvider.set(provider);
    }

    public static void addToLazySet(LazySet lazySet, Provider provider) {
        lazySet.add(provider);
    }
}
