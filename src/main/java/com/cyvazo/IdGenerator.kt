/*
 * Produces identifier strings by delegating to RandomGenerator; all four generators pass the same
 * alphabet and length, so their results share one format.
 */
package com.cyvazo

internal object IdGenerator {

    /**
     * Sixty-four symbols: underscore, hyphen, digits, lowercase and uppercase letters.
     */
    private const val SECRET_ALPHABET: String = "_-0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val SECRET_LENGTH = 21

    fun generateId() = RandomGenerator.generate(alphabet = SECRET_ALPHABET, length = SECRET_LENGTH)

    fun generateShortId() = RandomGenerator.generate(
            alphabet = SECRET_ALPHABET,
            length = SECRET_LENGTH
    )

    fun generateLongId() = RandomGenerator.generate(
            alphabet = SECRET_ALPHABET,
            length = SECRET_LENGTH
    )

    fun generateTokenId() = RandomGenerator.generate(
            alphabet = SECRET_ALPHABET,
            length = SECRET_LENGTH
    )
}
