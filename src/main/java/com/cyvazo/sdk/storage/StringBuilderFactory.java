/*
 * Creates a fresh StringBuilder that already holds the given seed text.
 */
package com.cyvazo.sdk.storage;

public final class StringBuilderFactory {

    public static StringBuilder newBuilderWith(String seed) {
        return new StringBuilder().append(seed);
    }
}
