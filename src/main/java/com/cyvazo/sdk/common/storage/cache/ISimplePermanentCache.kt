/*
 * Single-slot variant of the byte cache with no key, one fixed location.
 */
package com.cyvazo.sdk.common.storage.cache

internal interface ISimplePermanentCache {

    fun readBytes(): ByteArray?

    fun writeBytes(bytes: ByteArray)
}
