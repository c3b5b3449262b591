package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/**
 * The two ComponentRuntime lambdas DispatchTask calls (firebase-components is not on the class
 * path): b hands an instance provider to its OptionalProvider, d adds a provider to a LazySet.
 */
public final class ComponentRuntime {
    private ComponentRuntime() {
    }

    public static void b(OptionalProvider optionalProvider, Provider provider) {
        optionalProvider.set(provider);
    }

    public static void d(LazySet lazySet, Provider provider) {
        lazySet.add(provider);
    }
}
