/*
 * Wraps a single int in a newly allocated one-element array on every call.
 */
package com.cyvazo.sdk.interaction;

public final class IntArrayWrapper {

    public static final int[] singletonIntArray(int value) {
        return new int[]{value};
    }
}
