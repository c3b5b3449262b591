/*
 * Holds one style resource id as a mutable static int; neither class can be instantiated.
 */
package com.google.android.play.corecommon;

public final class CoreResourceIds {

    public static final class style {

        public static int Theme_PlayCore_Transparent = 2132017664;

        private style() {
        }
    }

    private CoreResourceIds() {
    }
}
