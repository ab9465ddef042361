/*
 * Decrements a nonzero index by one; for zero, throw null raises NullPointerException.
 */
package com.cyvazo.sdk.wireframe;

public final class IndexUtils {
    public static final int decrement(int i) {
        if (i != 0) {
            return i - 1;
        }
        throw null;
    }
}
