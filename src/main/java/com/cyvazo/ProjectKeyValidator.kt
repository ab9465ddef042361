/*
 * Checks a project key against three rules and sends each failure to the ApiLogger message that
 * matches it.
 */
package com.cyvazo

import com.cyvazo.sdk.common.utils.validation.rules.BaseRule
import com.cyvazo.sdk.common.utils.validation.rules.Rule
import com.cyvazo.sdk.common.utils.validation.rules.StringRule
import com.cyvazo.sdk.common.utils.validation.rulesets.Ruleset

/**
 * A project key: 40 letters and digits, optionally after the "alfa_" or "beta_" prefix that names a
 * test environment (SessionSettings.SdkSettingKey).
 */
internal object ProjectKeyValidator : Ruleset<String?> {

    private const val KEY_LENGTH = 40

    /**
     * The second rule checks the characters after the optional prefix, the third the length;
     * "beta_" plus 40 letters and digits passes, while 39 passes the second rule and fails the
     * third.
     */
    override val rules: Set<Rule<String?>> = setOf(
        BaseRule.NotNull(),
        StringRule.Match("^((alfa|beta)_)?[a-zA-Z0-9]*$"),
        StringRule.Match("^((alfa|beta)_)?.{$KEY_LENGTH}$")
    )

    override fun onRuleFailure(cause: Rule.Cause) {
        // The two Match failures are told apart by pattern text: only the character rule contains
        // "a-zA-Z0-9", the length rule uses ".".
        when (cause) {
            is BaseRule.Cause.Null -> ApiLogger.logNullProjectKey()
            is StringRule.Cause.DoesNotMatch ->
                if (cause.regex.pattern.contains("a-zA-Z0-9")) {
                    ApiLogger.logInvalidProjectKeySymbols(cause.item)
                } else {
                    ApiLogger.logInvalidProjectKeyLength(cause.item, KEY_LENGTH)
                }
        }
    }
}
