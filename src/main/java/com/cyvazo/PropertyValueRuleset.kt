package com.cyvazo

import com.cyvazo.sdk.common.utils.validation.rules.Rule
import com.cyvazo.sdk.common.utils.validation.rules.StringRule
import com.cyvazo.sdk.common.utils.validation.rulesets.Ruleset

/**
 * The values of user fields (name, email) and of properties: a value may be null, and may not be
 * bigger than 5000 bytes.
 */
internal object PropertyValueRuleset : Ruleset<String?> {

    private const val MAX_VALUE_BYTES = 5000

    override val rules: Set<Rule<String?>> = setOf(StringRule.ByteLength(0, MAX_VALUE_BYTES))

    override fun onRuleFailure(cause: Rule.Cause) {
        if (cause is StringRule.Cause.NotInRange) {
            ApiLogger.logPropertyValueTooBig(cause.item.orEmpty(), MAX_VALUE_BYTES.formatByteSize())
        }
    }
}
