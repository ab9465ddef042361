/*
 * Base for rules over any nullable type. NotNull fails a null item with Cause.Null and sets
 * minimalEvaluation, so it is sorted first and a failure stops validation.
 */
package com.cyvazo.sdk.common.utils.validation.rules

abstract class BaseRule<T : Any?>(
    minimalEvaluation: Boolean = false
) : Rule<T>(minimalEvaluation) {

    interface Cause : Rule.Cause {
        object Null : Cause
    }

    class NotNull<T : Any?> : BaseRule<T>(minimalEvaluation = true) {
        override fun validate(item: T): Result {
            return if (item != null) Result.Valid else Result.NotValid(Cause.Null)
        }
    }
}
