/*
 * Lists period units, each pairing a plain name with two string keys, one for the unit label and
 * one for its duration.
 */
package io.fenteno.models

enum class PLYPeriodUnit(val value: String, val locale: String, val localeDuration: String) {
    DAY("day", "ply_in_app_period_day", "ply_in_app_period_day_duration"),
    WEEK("week", "ply_in_app_period_week", "ply_in_app_period_week_duration"),
    MONTH("month", "ply_in_app_period_month", "ply_in_app_period_month_duration"),
    YEAR("year", "ply_in_app_period_year", "ply_in_app_period_year_duration")
}
