/*
 * Hands out sequential ids from one shared static counter, so the first call returns 0.
 */
package com.cyvazo.sdk.interaction;

public final class IdGenerator {

    public static int counter;

    public static int nextId() {
        return counter++;
    }
}
