/*
 * Checked exception whose error code is always the constant 1.
 */
package com.apple.android.music.playback.model;

public final class GenericErrorException extends Exception {

    public int getErrorCode() {
        return 1;
    }
}
