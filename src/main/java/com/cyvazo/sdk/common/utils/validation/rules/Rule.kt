/*
 * Defines a single check: validate returns Valid or NotValid with a Cause, and minimalEvaluation
 * makes a failure stop the rules after it.
 */
package com.cyvazo.sdk.common.utils.validation.rules

abstract class Rule<T : Any?>(
    val minimalEvaluation: Boolean = false
) {
    abstract fun validate(item: T): Result

    interface Cause

    sealed interface Result {
        object Valid : Result
        class NotValid(val cause: Cause) : Result
    }
}
