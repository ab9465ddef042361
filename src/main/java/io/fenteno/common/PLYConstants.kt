/*
 * Holds the fixed strings this package matches against: login flag values, upper-case keys,
 * lower-case period unit words, string resource names and suffixes, ISO 8601 period literals and a
 * regex built from the unit letters. Every member is a compile-time constant, so its value is
 * inlined at each use, and editing one changes the text every caller compares against.
 */
package io.fenteno.common

internal object PLYConstants {

    /**
     * Login state is kept as the strings "1" and "0" rather than as booleans, so checks must
     * compare against these exact values.
     */
    internal const val LOGGED_IN_VALUE = "1"
    internal const val LOGGED_OUT_VALUE = "0"

    /**
     * Each of these keys equals its own constant name, so renaming a constant does not change the
     * text that is matched, but editing the value does.
     */
    internal const val DAILY_AMOUNT = "DAILY_AMOUNT"
    internal const val WEEKLY_AMOUNT = "WEEKLY_AMOUNT"
    internal const val MONTHLY_AMOUNT = "MONTHLY_AMOUNT"
    internal const val QUARTERLY_AMOUNT = "QUARTERLY_AMOUNT"
    internal const val YEARLY_AMOUNT = "YEARLY_AMOUNT"
    internal const val AMOUNT = "AMOUNT"
    internal const val PERIOD = "PERIOD"
    internal const val DURATION = "DURATION"
    internal const val PRICE = "PRICE"
    internal const val RAISE_PERCENTAGE = "RAISE_PERCENTAGE"
    internal const val DISCOUNT_PERCENTAGE = "DISCOUNT_PERCENTAGE"
    internal const val TRIAL_AMOUNT = "TRIAL_AMOUNT"
    internal const val TRIAL_PERIOD = "TRIAL_PERIOD"
    internal const val TRIAL_DURATION = "TRIAL_DURATION"
    internal const val TRIAL_PRICE = "TRIAL_PRICE"
    internal const val TRIAL_DISCOUNT_PERCENTAGE = "TRIAL_DISCOUNT_PERCENTAGE"
    internal const val INTRO_AMOUNT = "INTRO_AMOUNT"
    internal const val INTRO_PERIOD = "INTRO_PERIOD"
    internal const val INTRO_DURATION = "INTRO_DURATION"
    internal const val INTRO_PRICE = "INTRO_PRICE"
    internal const val INTRO_DISCOUNT_PERCENTAGE = "INTRO_DISCOUNT_PERCENTAGE"
    internal const val PRICE_COMPARISON = "PRICE_COMPARISON"
    internal const val TRIAL_PRICE_COMPARISON = "TRIAL_PRICE_COMPARISON"
    internal const val INTRO_PRICE_COMPARISON = "INTRO_PRICE_COMPARISON"
    internal const val PERCENTAGE_COMPARISON = "PERCENTAGE_COMPARISON"
    internal const val COUNTDOWN = "COUNTDOWN"

    /**
     * Lower-case unit words, each paired below with a resource name that shares the base
     * "ply_in_app_period_" plus the unit.
     */
    internal const val PERIOD_YEAR_VALUE = "year"
    internal const val PERIOD_UNIT_MONTH_VALUE = "month"
    internal const val PERIOD_UNIT_WEEK_VALUE = "week"
    internal const val PERIOD_UNIT_DAY_VALUE = "day"
    internal const val PERIOD_YEAR_LOCALE = "ply_in_app_period_year"
    internal const val PERIOD_UNIT_MONTH_LOCALE = "ply_in_app_period_month"
    internal const val PERIOD_UNIT_WEEK_LOCALE = "ply_in_app_period_week"
    internal const val PERIOD_UNIT_DAY_LOCALE = "ply_in_app_period_day"
    /**
     * The same resource names with "_duration" appended, giving each unit a second string.
     */
    internal const val PERIOD_YEAR_LOCALE_DURATION = "ply_in_app_period_year_duration"
    internal const val PERIOD_UNIT_MONTH_LOCALE_DURATION = "ply_in_app_period_month_duration"
    internal const val PERIOD_UNIT_WEEK_LOCALE_DURATION = "ply_in_app_period_week_duration"
    internal const val PERIOD_UNIT_DAY_LOCALE_DURATION = "ply_in_app_period_day_duration"

    /**
     * Each begins with an underscore so it can be appended to a key, e.g. PERIOD_UNIT_DAY_LOCALE +
     * PLURAL_RULE_ONE gives "ply_in_app_period_day_plural_rule_one".
     */
    internal const val PLURAL_RULE_ONE = "_plural_rule_one"
    internal const val PLURAL_RULE_MANY = "_plural_rule_many"
    internal const val PLURAL_RULE_THREE = "_plural_rule_three"
    internal const val PLURAL_RULE_SIX = "_plural_rule_six"
    internal const val PLURAL_RULE_NONE = "_plural_rule_none"

    internal const val DAYS_DURATION = "DAYS_DURATION"
    internal const val TRIAL_DAYS_DURATION = "TRIAL_DAYS_DURATION"
    internal const val INTRO_DAYS_DURATION = "INTRO_DAYS_DURATION"
    internal const val WEEKS_DURATION = "WEEKS_DURATION"
    internal const val TRIAL_WEEKS_DURATION = "TRIAL_WEEKS_DURATION"
    internal const val INTRO_WEEKS_DURATION = "INTRO_WEEKS_DURATION"
    internal const val MONTHS_DURATION = "MONTHS_DURATION"
    internal const val TRIAL_MONTHS_DURATION = "TRIAL_MONTHS_DURATION"
    internal const val INTRO_MONTHS_DURATION = "INTRO_MONTHS_DURATION"
    internal const val QUARTERS_DURATION = "QUARTERS_DURATION"
    internal const val TRIAL_QUARTERS_DURATION = "TRIAL_QUARTERS_DURATION"
    internal const val INTRO_QUARTERS_DURATION = "INTRO_QUARTERS_DURATION"
    internal const val YEARS_DURATION = "YEARS_DURATION"
    internal const val TRIAL_YEARS_DURATION = "TRIAL_YEARS_DURATION"
    internal const val INTRO_YEARS_DURATION = "INTRO_YEARS_DURATION"

    /**
     * ISO 8601 duration unit letters for days, weeks, months and years, interpolated into
     * REGEX_PRODUCT_PERIOD.
     */
    internal const val Y = "Y"
    internal const val M = "M"
    internal const val W = "W"
    internal const val D = "D"

    /**
     * Exact period literals, not patterns, e.g. "P3M" is three months and "P2W" is two weeks.
     */
    internal const val PERIOD_REGEX_YEARLY = "P1Y"
    internal const val PERIOD_REGEX_SEMIANNUALLY = "P6M"
    internal const val PERIOD_REGEX_QUARTELY = "P3M"
    internal const val PERIOD_REGEX_BIMONTLY = "P2M"
    internal const val PERIOD_REGEX_MONTHLY = "P1M"
    internal const val PERIOD_REGEX_QUATRIWEEKLY = "P4W"
    internal const val PERIOD_REGEX_BIWEEKLY = "P2W"
    internal const val PERIOD_REGEX_WEEKLY = "P1W"
    internal const val PERIOD_REGEX_DAYLY = "P1D"
    /**
     * Interpolation gives the class "[DWMY]+". "P1M" skips the optional pair and sets groups 5="1"
     * and 6="M"; "P1Y6M" also fills groups 2="1" and 3="Y".
     */
    internal const val REGEX_PRODUCT_PERIOD = "P(([0-9]+)([$D$W$M$Y]+))?(([0-9]+)([$D$W$M$Y]+))"

    /**
     * "string" is the resource type name that Android's Resources.getIdentifier expects for string
     * resources.
     */
    internal const val RESOURCE_TYPE_STRING = "string"
    internal const val COLOR_BLACK = "#000000"
    /**
     * Ends with "code=", so a promo code is concatenated directly after it.
     */
    internal const val GOOGLE_PROMO_CODE_URL = "https://play.google.com/redeem?code="


}
