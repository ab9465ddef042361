/*
 * String helpers for detecting countdown tags, hashing text to hex digests, and URL encoding and
 * decoding in UTF-8. The four hash functions share one private helper, and both URL functions
 * return an empty string when the call throws.
 */
package io.fenteno.common

import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest

/**
 * A null string gives false.
 */
fun String?.containsCountdownTag(): Boolean {
    return this?.contains(CountdownHelper.CountdownTag.DAYS.value) == true
            || this?.contains(CountdownHelper.CountdownTag.HOURS.value) == true
            || this?.contains(CountdownHelper.CountdownTag.MINUTES.value) == true
            || this?.contains(CountdownHelper.CountdownTag.SECONDS.value) == true
}

fun String.md5(): String {
    return hashString(input = this, algorithm = "MD5")
}

fun String.sha1(): String {
    return hashString(input = this, algorithm = "SHA-1")
}

fun String.sha256(): String {
    return hashString(input = this, algorithm = "SHA-256")
}

fun String.sha512(): String {
    return hashString(input = this, algorithm = "SHA-512")
}

/**
 * Malformed escapes, such as a lone "%", make decode throw, and the result is then "".
 */
fun String.urlDecode(): String {
    return runCatching { URLDecoder.decode(this, Charsets.UTF_8.name()) }.getOrDefault("")
}

fun String?.urlEncode(): String {
    return runCatching { URLEncoder.encode(this, Charsets.UTF_8.name()) }.getOrDefault("")
}

/**
 *  Hashes a string using the specified algorithm
 */
private fun hashString(input: String, algorithm: String): String {
    val digester = MessageDigest.getInstance(algorithm)
    // toByteArray encodes as UTF-8 by default.
    val bytes = digester.digest(input.toByteArray())
    // Each byte becomes two lowercase hex digits, negative ones included (-1 gives "ff"), so MD5
    // yields 32 characters and SHA-256 yields 64.
    return bytes.fold("") { str, it -> str + "%02x".format(it) }
}
