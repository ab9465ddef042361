package com.cyvazo.android.common.http.model.part

/**
 * One part of a multipart request body.
 */
interface Content {
    val dispositionName: String
    val dispositionFileName: String?
    val type: String
    val encoding: String?
    val length: Long
}
