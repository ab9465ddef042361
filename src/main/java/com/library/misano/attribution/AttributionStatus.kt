/*
 * Classifies attribution as either organic or non-organic, with no third state.
 */
package com.library.misano.attribution

enum class AttributionStatus {
    ORGANIC,
    NON_ORGANIC
}
