/*
 * Checked exception that carries an integer code and a detail value alongside its reason message;
 * only the code has a getter.
 */
package com.apple.android.music.playback.model;

public final class CodedPlaybackException extends Exception {

    private final int code;
    private final int detail;

    public CodedPlaybackException(String reason, int code, int detail) {
        super(reason);
        this.code = code;
        this.detail = detail;
    }

    public int getCode() {
        return code;
    }
}
