/*
 * Runs rules over one item with minimalEvaluation rules sorted first. The list form gathers
 * failure causes into a ValidationResult. The ruleset form passes each cause to the ruleset's
 * onRuleFailure and returns only a Boolean. In both forms, a failing minimalEvaluation rule ends
 * the run at once, and any later rules are skipped.
 */
package com.cyvazo.sdk.common.utils.validation

import com.cyvazo.sdk.common.utils.validation.rules.Rule
import com.cyvazo.sdk.common.utils.validation.rulesets.Ruleset

internal object ValidationUtil {
    fun <T : Any?> validate(item: T, rules: List<Rule<T>>): ValidationResult {
        val causes = mutableListOf<Rule.Cause>()
        // Sorting first means that, for example, a NotNull rule stops on a null item before any
        // length rule runs.
        rules.sortedWith(RuleOrderComparator<T>())
            .forEach {
                when (val ruleResult = it.validate(item)) {
                    Rule.Result.Valid -> {}
                    is Rule.Result.NotValid -> {
                        causes.add(ruleResult.cause)
                        if (it.minimalEvaluation) {
                            return ValidationResult.NotValid(causes)
                        }
                    }
                }
            }

        // An empty list means no rule failed, including when the rule list itself is empty.
        return if (causes.isNullOrEmpty()) {
            ValidationResult.Valid
        } else {
            ValidationResult.NotValid(causes)
        }
    }

    fun <T : Any?> validate(item: T, ruleset: Ruleset<T>): Boolean {
        var valid = true

        ruleset.rules
            .sortedWith(RulePriorityComparator<T>())
            .forEach {
                when (val ruleResult = it.validate(item)) {
                    Rule.Result.Valid -> {}
                    is Rule.Result.NotValid -> {
                        // The ruleset sees each failure as it happens, so it may get several
                        // causes before false is returned.
                        ruleset.onRuleFailure(ruleResult.cause)
                        valid = false

                        if (it.minimalEvaluation) {
                            return false
                        }
                    }
                }
            }

        return valid
    }
}
