/*
 * Checks a nullable project key with two rules: it must not be null, and its character length must
 * fall in the range 1 to 120. The matching failure causes are reported through ApiLogger.
 */
package com.cyvazo

import com.cyvazo.sdk.common.utils.validation.rules.BaseRule
import com.cyvazo.sdk.common.utils.validation.rules.Rule
import com.cyvazo.sdk.common.utils.validation.rules.StringRule
import com.cyvazo.sdk.common.utils.validation.rulesets.Ruleset

internal object ProjectKeyRuleset : Ruleset<String?> {

    override val rules: Set<Rule<String?>> =
        setOf(BaseRule.NotNull<String?>(), StringRule.CharacterLength(1, 120))

    /**
     * Only Null and NotInRange causes are logged, and any other cause passes silently. For
     * example, an empty key, with length 0 below the minimum of 1, logs its item and range.
     */
    override fun onRuleFailure(cause: Rule.Cause) {
        if (cause is BaseRule.Cause.Null) {
            ApiLogger.logNullIdentifier()
        } else if (cause is StringRule.Cause.NotInRange) {
            ApiLogger.logIdentifierLengthOutOfRange(cause.item, cause.range)
        }
    }
}
