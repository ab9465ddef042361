/*
 * Creates a StringBuilder already holding str, ready for chained appends.
 */
package com.cyvazo.sdk.wireframe;

public final class StringBuilderUtils {
    public static StringBuilder startBuilder(String str) {
        return new StringBuilder().append(str);
    }
}
