/*
 * Text part that never declares a content encoding.
 */
package com.cyvazo.android.common.http.model.part

data class StringContent(
    override val dispositionName: String,
    override val dispositionFileName: String?,
    override val type: String,
    val string: String
) : Content {

    override val encoding: String?
        get() = null

    /**
     * Counts UTF-8 bytes, not characters; for example, "é" is 1 character but 2 bytes.
     */
    override val length: Long
        get() = string.toByteArray(Charsets.UTF_8).size.toLong()

}
