/*
 * Validates items against rulesets and runs a block only when every check passes. Each item goes
 * through ValidationUtil's ruleset path, so the matching ruleset's onRuleFailure is told about
 * each failure.
 */
package com.cyvazo.sdk.common.utils.validation.extensions

import com.cyvazo.sdk.common.utils.validation.ValidationUtil
import com.cyvazo.sdk.common.utils.validation.rulesets.Ruleset

internal inline fun <T : Any?> runIfValid(
    item: T,
    ruleset: Ruleset<T>,
    operation: () -> Unit
) {
    val isItemValidAgainstRuleset = ValidationUtil.validate(item, ruleset)

    if (isItemValidAgainstRuleset) {
        operation()
    }
}

internal fun <T : Any?> T.validate(
    ruleset: Ruleset<T>
) = ValidationUtil.validate(this, ruleset)

internal inline fun <T : Any?> runIfValid(
    vararg itemAndRulesetPairs: Pair<T, Ruleset<T>>,
    operation: () -> Unit
) {
    // all stops at the first failing pair, so later rulesets are neither checked nor notified;
    // with no pairs at all the block runs.
    val areItemsValidAgainstRulesets =
        itemAndRulesetPairs.all { (item, ruleset) -> ValidationUtil.validate(item, ruleset) }

    if (areItemsValidAgainstRulesets) {
        operation()
    }
}

internal fun <T : Any?> validate(
    vararg itemAndRulesetPairs: Pair<T, Ruleset<T>>
): Boolean =
    itemAndRulesetPairs.all { (item, ruleset) -> ValidationUtil.validate(item, ruleset) }
