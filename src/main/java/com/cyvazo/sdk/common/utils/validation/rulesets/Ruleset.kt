package com.cyvazo.sdk.common.utils.validation.rulesets

import com.cyvazo.sdk.common.utils.validation.rules.Rule

/**
 * Rules that an item is checked against (ValidationUtil), and what to do when one fails.
 */
interface Ruleset<T : Any?> {
    val rules: Set<Rule<T>>
    fun onRuleFailure(cause: Rule.Cause)
}
