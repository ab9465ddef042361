/*
 * Turns an organic-attribution flag into one of two install source categories, each with a string
 * value.
 */
package com.library.misano.score

/**
 * Install source categories.
 */
enum class InstallSourceType(val value: String) {
    ORGANIC("organic"),
    NON_ORGANIC("non-organic");

    companion object {
        /**
         * A false flag, meaning not organic, gives NON_ORGANIC with value "non-organic".
         */
        fun fromAttributionStatus(isOrganic: Boolean): InstallSourceType =
            if (isOrganic) ORGANIC else NON_ORGANIC
    }
}
