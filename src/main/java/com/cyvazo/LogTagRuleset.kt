/*
 * Validation rules for log tag strings; each failure is reported through ApiLogger's event-name
 * messages.
 */
package com.cyvazo

import com.cyvazo.sdk.common.utils.validation.rules.BaseRule
import com.cyvazo.sdk.common.utils.validation.rules.Rule
import com.cyvazo.sdk.common.utils.validation.rules.StringRule
import com.cyvazo.sdk.common.utils.validation.rulesets.Ruleset

internal object LogTagRuleset : Ruleset<String?> {

    override val rules: Set<Rule<String?>>
        get() {
            // A value must be non-null, 1 to 200 bytes in UTF-8 (so "é" counts as 2), and fit the
            // pattern: an ASCII letter, then letters, digits, underscore, space, dot or hyphen.
            return setOf(
                BaseRule.NotNull(),
                StringRule.ByteLength(1, 200, Charsets.UTF_8),
                StringRule.Match("^[a-zA-Z][a-zA-Z0-9_ \\.-]*")
            )
        }

    override fun onRuleFailure(cause: Rule.Cause) {
        // Causes other than these three are ignored.
        when (cause) {
            is BaseRule.Cause.Null -> ApiLogger.logNullEventName()
            is StringRule.Cause.DoesNotMatch -> ApiLogger.logInvalidEventNameSymbols(cause.item)
            is StringRule.Cause.NotInRange -> ApiLogger.logEventNameLengthOutOfRange(
                cause.item,
                cause.range
            )
        }
    }
}
