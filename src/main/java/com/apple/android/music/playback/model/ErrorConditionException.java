/*
 * IOException that carries an integer error code, which MediaPlayerException surfaces when this
 * exception is its cause.
 */
package com.apple.android.music.playback.model;

import java.io.IOException;

public class ErrorConditionException extends IOException {

    private int errorCode;

    /**
     * The code is stored unchanged and is read back through getErrorCode.
     */
    public ErrorConditionException(String errorMessage, int errorCode) {
        super(errorMessage);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
