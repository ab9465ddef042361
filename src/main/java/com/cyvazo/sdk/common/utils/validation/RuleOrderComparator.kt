/*
 * Sorts rules with minimalEvaluation true ahead of the rest, because comparing b to a puts true
 * first.
 */
package com.cyvazo.sdk.common.utils.validation

import com.cyvazo.sdk.common.utils.validation.rules.Rule

internal class RuleOrderComparator<T : Any?> : Comparator<Rule<T>> {
    override fun compare(a: Rule<T>, b: Rule<T>): Int {
        return b.minimalEvaluation.compareTo(a.minimalEvaluation)
    }
}
