/*
 * Lists the ways an app can be opened, each with a fixed reported string.
 */
package com.library.misano.analytics

enum class AppOpenSource {
    DEFAULT,
    PUSH,
    DEEPLINK;

    val sourceName: String
        get() = when (this) {
            DEFAULT -> "default"
            PUSH -> "push_notification"
            DEEPLINK -> "deep_link"
        }
}
