/*
 * Immutable name/value pair for one HTTP header, compared by both fields.
 */
package com.cyvazo.android.common.http.model

data class Header(
    val name: String,
    val value: String
)
