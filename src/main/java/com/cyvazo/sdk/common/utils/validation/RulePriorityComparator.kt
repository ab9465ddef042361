/*
 * Orders the same way: comparing b to a sorts minimalEvaluation rules before all others.
 */
package com.cyvazo.sdk.common.utils.validation

import com.cyvazo.sdk.common.utils.validation.rules.Rule

internal class RulePriorityComparator<T : Any?> : Comparator<Rule<T>> {
    override fun compare(a: Rule<T>, b: Rule<T>): Int {
        return b.minimalEvaluation.compareTo(a.minimalEvaluation)
    }
}
