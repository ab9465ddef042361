/*
 * Contract for byte storage addressed by a string key; reads may return null.
 */
package com.cyvazo.sdk.common.storage.cache

internal interface IPermanentCache {

    fun readBytes(key: String): ByteArray?

    fun writeBytes(key: String, bytes: ByteArray)
}
