// Stand-in for the AppsFlyer SDK logger (not served by any registry).
package com.appsflyer;

public final class AFLogger {
    public enum LogLevel { NONE, ERROR, WARNING, INFO, DEBUG, VERBOSE }
}
