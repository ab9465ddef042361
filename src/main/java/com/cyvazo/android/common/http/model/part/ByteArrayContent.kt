/*
 * Part whose payload is an in-memory byte array, written unchanged.
 */
package com.cyvazo.android.common.http.model.part

class ByteArrayContent(
    override val dispositionName: String,
    override val dispositionFileName: String?,
    override val type: String,
    override val encoding: String? = null,
    val bytes: ByteArray
) : Content {

    override val length: Long
        get() = bytes.size.toLong()

    /**
     * Reports the byte count instead of the contents, for example bytesSize=3 for a 3-byte array.
     */
    override fun toString(): String =
        "ByteArrayPart" +
            "(dispositionName=${dispositionName}, dispositionFileName=${dispositionFileName}, type=${type}, encoding=${encoding}, bytesSize=${bytes.size})"

}
