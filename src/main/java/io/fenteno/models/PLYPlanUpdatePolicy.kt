package io.fenteno.models

/**
 * How a plan change is applied by the store; each maps to the Play proration mode of the same name.
 */
enum class PLYPlanUpdatePolicy {
    IMMEDIATE_WITH_TIME_PRORATION,
    IMMEDIATE_AND_CHARGE_PRORATED_PRICE,
    IMMEDIATE_WITHOUT_PRORATION,
    DEFERRED,
    IMMEDIATE_AND_CHARGE_FULL_PRICE
}
