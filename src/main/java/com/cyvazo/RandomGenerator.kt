package com.cyvazo

import java.security.SecureRandom

/**
 * Random strings of the given length over the given alphabet.
 */
internal object RandomGenerator {
    private val random = SecureRandom()

    fun generate(alphabet: String, length: Int): String =
        String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })
}
