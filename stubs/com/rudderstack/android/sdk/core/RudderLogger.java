// Stand-in for the RudderStack SDK (not served by any registry): log levels.
package com.rudderstack.android.sdk.core;

public final class RudderLogger {
    public static final class RudderLogLevel {
        public static final int VERBOSE = 5;
        public static final int DEBUG = 4;
        public static final int INFO = 3;
        public static final int WARN = 2;
        public static final int ERROR = 1;
        public static final int NONE = 0;
    }
}
