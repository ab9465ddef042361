/*
 * Name/value pair for one query parameter, compared by both fields.
 */
package com.cyvazo.android.common.http.model

data class Query(
    val name: String,
    val value: String
)
