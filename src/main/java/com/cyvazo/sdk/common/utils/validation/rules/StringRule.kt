/*
 * Length and pattern rules for nullable strings. Each NotValid cause keeps the checked item
 * together with the range or regex it broke. None of these rules sets minimalEvaluation, so they
 * run after stop-on-failure rules and all their failures are collected.
 */
package com.cyvazo.sdk.common.utils.validation.rules

import java.nio.charset.Charset

abstract class StringRule(
    minimalEvaluation: Boolean = false
) : Rule<String?>(minimalEvaluation) {

    interface Cause : Rule.Cause {
        class NotInRange(val item: String?, val range: IntRange) : Cause
        class DoesNotMatch(val item: String?, val regex: Regex) : Cause
    }

    class CharacterLength(
        private val range: IntRange
    ) : StringRule() {
        /**
         * An exact length n becomes the range n..n.
         */
        constructor(exactLength: Int) : this(exactLength..exactLength)
        constructor(start: Int, endInclusive: Int) : this(start..endInclusive)

        override fun validate(item: String?): Result =
            if ((item?.length ?: 0) in range) {
                Result.Valid
            } else {
                Result.NotValid(Cause.NotInRange(item, range))
            }
    }

    class ByteLength(
        private val range: IntRange,
        private val charset: Charset = Charsets.UTF_8
    ) : StringRule() {
        constructor(exactLength: Int, charset: Charset = Charsets.UTF_8) : this(exactLength..exactLength, charset)
        constructor(start: Int, endInclusive: Int, charset: Charset = Charsets.UTF_8) : this(start..endInclusive, charset)

        override fun validate(item: String?): Result {
            // Rejects before encoding when the character count alone exceeds range.last, for
            // example 11 characters against 0..10.
            if ((item?.length ?: 0) > range.last) {
                return Result.NotValid(Cause.NotInRange(item, range))
            }

            // A null item counts as 0 bytes, so it passes only when the range includes 0.
            val byteSize =
                if (charset == Charsets.UTF_8 || charset == Charsets.UTF_16) {
                    item?.toByteArray(charset = charset)?.size ?: 0
                } else {
                    item?.toByteArray(charset = charset)?.size ?: 0
                }

            // "héllo" in UTF-8 is 5 characters but 6 bytes, so ByteLength(5) rejects it.
            return if (byteSize in range) {
                Result.Valid
            } else {
                Result.NotValid(Cause.NotInRange(item, range))
            }
        }
    }

    class Match(
        private val regex: Regex
    ) : StringRule() {
        constructor(regexString: String) : this(Regex(regexString))

        override fun validate(item: String?): Result =
            if (item?.matches(regex) == true) {
                Result.Valid
            } else {
                Result.NotValid(Cause.DoesNotMatch(item, regex))
            }
    }
}
