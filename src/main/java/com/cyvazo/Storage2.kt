/*
 * Declares a store that can be switched on and off and exposes a nullable string value.
 */
package com.cyvazo

internal interface Storage2 {

    var isEnabled: Boolean
    val value: String?
}
