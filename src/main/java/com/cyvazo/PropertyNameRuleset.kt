/*
 * Checks a property name: not null, 1 to 200 UTF-8 bytes, and matching a pattern that opens with a
 * letter followed by letters, digits, underscores, spaces, dots or hyphens; each failing cause is
 * sent to its own ApiLogger message.
 */
package com.cyvazo

import com.cyvazo.sdk.common.utils.validation.rules.BaseRule
import com.cyvazo.sdk.common.utils.validation.rules.Rule
import com.cyvazo.sdk.common.utils.validation.rules.StringRule
import com.cyvazo.sdk.common.utils.validation.rulesets.Ruleset

/**
 * Unlike ProjectKeyValidator, whose set is stored once, the rules getter builds a new set on each
 * read.
 */
internal object PropertyNameRuleset : Ruleset<String?> {

    /**
     * Length is counted in bytes, not characters, so multibyte names reach 200 sooner.
     */
    override val rules: Set<Rule<String?>> get() = setOf(

        BaseRule.NotNull(),
        StringRule.ByteLength(
            1,
            200,
            Charsets.UTF_8
        ),
        StringRule.Match(
            regexString = "^[a-zA-Z][a-zA-Z0-9_ \\.-]*"
        )
    )

    /**
     * A 250-byte name gives NotInRange with the name and its allowed range; a name that opens with
     * a digit gives DoesNotMatch.
     */
    override fun onRuleFailure(cause: Rule.Cause) {

        // Any other cause is not logged.
        when (cause) {
            is BaseRule.Cause.Null -> {
                ApiLogger.logNullPropertyName()
            }
            is StringRule.Cause.DoesNotMatch -> {
                ApiLogger.logInvalidPropertyNameSymbols(cause.item)
            }
            is StringRule.Cause.NotInRange -> {
                ApiLogger.logPropertyNameLengthOutOfRange(cause.item, cause.range)
            }
        }
    }
}
