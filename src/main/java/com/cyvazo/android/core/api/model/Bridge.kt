/*
 * Holds mutable framework name, framework version and version strings, all null until set.
 */
package com.cyvazo.android.core.api.model

class Bridge {

    var framework: String? = null
    var frameworkVersion: String? = null
    var version: String? = null
}
