package com.library.misano.utils

import java.security.SecureRandom

/**
 * Utility for generating ULIDs (Universally Unique Lexicographically Sortable Identifiers)
 * 
 * ULID Format:
 * ├── 10 chars for timestamp (48 bits) - milliseconds since Unix epoch
 * └── 16 chars for randomness (80 bits) - cryptographically secure random
 */
object UlidGenerator {
    // Crockford's Base32 encoding alphabet (no confusing characters)
    private const val ENCODING = "0123456789ABCDEFGHJKMNPQRSTVWXYZ"
    private const val ULID_LENGTH = 26
    private const val TIMESTAMP_LENGTH = 10
    private const val RANDOMNESS_LENGTH = 16

    private val random = SecureRandom()

    /**
     * Generates a new ULID using current timestamp
     */
    fun generate(): String = generate(System.currentTimeMillis())

    /**
     * Generates a ULID for a specific timestamp
     * @param timestamp Milliseconds since Unix epoch
     */
    internal fun generate(timestamp: Long): String {
        val chars = CharArray(ULID_LENGTH)

        // Generate timestamp portion (48 bits = 10 base32 chars)
        encodeTimestamp(timestamp, chars)

        // Generate randomness portion (80 bits = 16 base32 chars)
        encodeRandomness(chars)

        return String(chars)
    }

    /**
     * Encodes the timestamp into the first 10 characters using Crockford's Base32
     */
    private fun encodeTimestamp(timestamp: Long, chars: CharArray) {
        var remaining = timestamp
        // Characters are filled right to left, with the lowest 5 bits last. Ten characters hold 50
        // bits, so any higher timestamp bits are dropped.
        for (i in TIMESTAMP_LENGTH - 1 downTo 0) {
            val mod = (remaining and 0x1F).toInt()
            chars[i] = ENCODING[mod]
            remaining = remaining shr 5
        }
    }

    /**
     * Encodes random bytes into the last 16 characters
     */
    private fun encodeRandomness(chars: CharArray) {
        // (16 * 5 + 7) / 8 = 10 bytes, exactly the 80 bits needed for 16 characters.
        val randomBytes = ByteArray((RANDOMNESS_LENGTH * 5 + 7) / 8)
        random.nextBytes(randomBytes)

        // Convert 80 bits (10 bytes) into 16 base32 characters
        var offset = TIMESTAMP_LENGTH
        var buffer = 0
        var next = 0
        var i = 0

        repeat(RANDOMNESS_LENGTH) {
            // Next counts the unused bits at the bottom of buffer, and a byte is loaded only when
            // fewer than 5 remain. Bits shifted past the top of the Int are already consumed.
            while (next < 5 && i < randomBytes.size) {
                buffer = (buffer shl 8) or
                        (randomBytes[i].toInt() and 0xFF)
                next += 8
                i++
            }

            next -= 5
            // This takes the top 5 unused bits. On the first pass next goes from 8 to 3, giving
            // the high 5 bits of byte 0.
            chars[offset++] = ENCODING[(buffer shr next) and 0x1F]
        }
    }

    /**
     * Validates if a string is a valid ULID
     */
    fun isValid(ulid: String): Boolean {
        if (ulid.length != ULID_LENGTH) return false

        // Lowercase is accepted. Only length and alphabet are checked.
        return ulid.all { ENCODING.contains(it, ignoreCase = true) }
    }
}
