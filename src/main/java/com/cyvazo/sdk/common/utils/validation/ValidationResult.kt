/*
 * Outcome of checking an item against a rule list; NotValid holds the failure causes collected.
 */
package com.cyvazo.sdk.common.utils.validation

import com.cyvazo.sdk.common.utils.validation.rules.Rule

internal sealed interface ValidationResult {
    object Valid : ValidationResult
    class NotValid(val causes: List<Rule.Cause>) : ValidationResult
}
