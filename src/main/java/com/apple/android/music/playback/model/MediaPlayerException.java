/*
 * Top-level playback error that pairs a category code with a wrapped cause and an optional
 * string-to-string info map. getErrorCode does not return the category itself; it combines the
 * category with the cause's concrete type to reach a more specific code from the cause. The class
 * implements Externalizable, so it writes its category, cause and info map out explicitly and
 * reads them back in the same order through the public no-arg constructor.
 */
package com.apple.android.music.playback.model;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public final class MediaPlayerException extends Exception implements Externalizable {

    /**
     * Category code; the no-arg constructor sets it to 0, and readExternal overwrites it.
     */
    private int errorCode;
    /**
     * Stays null until the first putInfo call, and is written and read back as null when nothing
     * was added.
     */
    private Map<String, String> info;

    // Must have public no-arg constructor for Externalizable-based deserialization
    public MediaPlayerException() {
        this.errorCode = 0;
    }

    public MediaPlayerException(int errorCode, Throwable cause) {
        super(cause);
        this.errorCode = errorCode;
    }

    /**
     * Creates the map on first use, so exceptions that never carry info cost no map; a repeated
     * key replaces the earlier value.
     */
    public void putInfo(String key, String value) {
        if (this.info == null) {
            this.info = new HashMap();
        }

        this.info.put(key, value);
    }

    /**
     * Picks the code from the cause according to the category. Category 2 with a DrmErrorException
     * cause returns the DRM code. Category 3 returns 1 for GenericErrorException and 2 for
     * QueueItemRuntimeException. Category 6, or any category not listed, returns the code of an
     * ErrorConditionException cause. Example: category 3 with a QueueItemRuntimeException cause
     * gives 2. Category 2 with an ErrorConditionException cause gives Integer.MIN_VALUE.
     */
    public int getErrorCode() {
        Throwable cause = this.getCause();
        switch (this.errorCode) {
            case 2:
                if (cause instanceof DrmErrorException) {
                    return ((DrmErrorException) cause).getErrorCode();
                }
                break;
            default:
                if (cause instanceof ErrorConditionException) {
                    return ((ErrorConditionException) cause).getErrorCode();
                }
                break;
            case 3:
                if (cause instanceof GenericErrorException) {
                    return ((GenericErrorException) cause).getErrorCode();
                } else if (cause instanceof QueueItemRuntimeException) {
                    return ((QueueItemRuntimeException) cause).getErrorCode();
                }
                break;
            case 6:
                if (cause instanceof ErrorConditionException) {
                    return ((ErrorConditionException) cause).getErrorCode();
                }
        }

        // Integer.MIN_VALUE means no cause-specific code matched, including when there is no cause
        // at all.
        return Integer.MIN_VALUE;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields are read in the order writeExternal wrote them: category, cause, then info map.
        this.errorCode = in.readInt();

        try {
            Throwable cause = (Throwable) in.readObject();
            // The map is cast to HashMap, which is the type putInfo creates.
            this.info = (HashMap) in.readObject();
            // initCause is called only for a non-null cause, because an instance from the no-arg
            // constructor has no cause set yet.
            if (cause != null) {
                this.initCause(cause);
            }
        } catch (final IOException e) {
            throw e;
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(this.errorCode);

        try {

            // Both the cause and the map must be serializable for this write to succeed.
            out.writeObject(this.getCause());
            out.writeObject(this.info);

        } catch (final IOException e) {
            throw e;
        }
    }
}
