/*
 * Checked exception for a DRM failure that holds a category and an error code; the message shows
 * the code only.
 */
package com.apple.android.music.playback.model;

public final class DrmErrorException extends Exception {

    private final int category;
    private final int errorCode;

    public DrmErrorException(int category, int errorCode) {
        super("DRM Error: " + errorCode);

        this.category = category;
        this.errorCode = errorCode;
    }

    /**
     * MediaPlayerException.getErrorCode returns this value when its own code is 2 and this
     * exception is the cause.
     */
    public int getErrorCode() {
        return this.errorCode;
    }
}
