/*
 * Turns ISO-8601-style period strings such as "P1M" or "P1W3D" into period objects and converts
 * them into days, weeks, months, quarters or years. The companion's retrieve first tries the fixed
 * singletons by exact string and only then falls back to parse, which builds UNKNOWN instances.
 * All the conversions branch on the unit and treat a month as 30.4375 days and a year as 365.25
 * days. Localized labels go through the shared PLYManager.context.
 */
package io.fenteno.models

import io.fenteno.common.getPlural
import io.fenteno.managers.PLYManager
import kotlin.math.roundToInt

sealed class PLYProductPeriod(
    open val regex: String,
    open val unit: PLYPeriodUnit,
    open val numberOfUnit: Int
) {

    companion object {

        /**
         * Returns null for null, empty or unmatched input; if several matches are found, the last
         * usable one wins.
         */
        private fun parse(regexToParse: String?): PLYProductPeriod? {

            // Null is mapped to "" so that findAll yields no matches and the method returns null.
            val sregexToParse = regexToParse ?: ""

            // Optional leading period (groups 2-3) followed by a mandatory period (groups 5-6)
            val r = "P(([0-9]+)([DWMY]+))?(([0-9]+)([DWMY]+))".toRegex()

            val result = r.findAll(sregexToParse)

            var response: PLYProductPeriod? = null

            // An unmatched optional group shows up as "" in groupValues, which the unit switch
            // below maps to null.
            for (res in result) {
                // A unit of more than one letter such as "DD" matches [DWMY]+ but maps to null
                // here.
                val freeUnit = when (res.groupValues.getOrNull(6)) {
                    "D" -> PLYPeriodUnit.DAY
                    "W" -> PLYPeriodUnit.WEEK
                    "M" -> PLYPeriodUnit.MONTH
                    "Y" -> PLYPeriodUnit.YEAR
                    else -> null
                }
                val payUnit = when (res.groupValues.getOrNull(3)) {
                    "D" -> PLYPeriodUnit.DAY
                    "W" -> PLYPeriodUnit.WEEK
                    "M" -> PLYPeriodUnit.MONTH
                    "Y" -> PLYPeriodUnit.YEAR
                    else -> null
                }
                // The mandatory part defaults to 1 if its digits don't parse.
                val freeNumber = res.groupValues.getOrNull(5)?.toIntOrNull() ?: 1
                val payNumber = res.groupValues.getOrNull(2)?.toIntOrNull() ?: 0

                // Each part keeps the whole input string as its regex, not only the matched slice.
                val free = freeUnit?.let { UNKNOWN(sregexToParse, freeUnit, freeNumber) }
                val pay = payUnit?.let { UNKNOWN(sregexToParse, payUnit, payNumber) }

                response = when {
                    // Both parts are merged through days: "P1W3D" gives 7 + 3 = 10 days, which is
                    // then re-expressed in whichever of the two units has the lower enum ordinal
                    // and rounded to a whole count.
                    free != null && pay != null -> {
                        val total = (free.numberOfDays() + pay.numberOfDays()).roundToInt()
                        val unit = if (free.unit.ordinal < pay.unit.ordinal) free.unit else pay.unit
                        val days = UNKNOWN(sregexToParse, PLYPeriodUnit.DAY, total)
                        when (unit) {
                            PLYPeriodUnit.DAY -> days
                            PLYPeriodUnit.WEEK -> UNKNOWN(
                                sregexToParse,
                                PLYPeriodUnit.WEEK,
                                days.numberOfWeeks().roundToInt()
                            )
                            PLYPeriodUnit.MONTH -> UNKNOWN(
                                sregexToParse,
                                PLYPeriodUnit.MONTH,
                                days.numberOfMonths().roundToInt()
                            )
                            PLYPeriodUnit.YEAR -> UNKNOWN(
                                sregexToParse,
                                PLYPeriodUnit.YEAR,
                                days.numberOfYears().roundToInt()
                            )
                        }
                    }
                    // With no usable mandatory unit, the loop skips the match and leaves the
                    // earlier response as it was.
                    free != null -> free
                    else -> continue
                }
            }

            return response
        }

        /**
         * An exact string match returns the shared singleton, so "P1D" yields DAYLY while "P01D"
         * goes to parse and yields a new UNKNOWN.
         */
        fun retrieve(regexToParse: String?): PLYProductPeriod? {
            return listOf(
                DAYLY, WEEKLY, BIWEEKLY, QUATRIWEEKLY,
                MONTHLY, BIMONTLY, QUARTELY, SEMIANNUALLY,
                YEARLY
            ).find { regexToParse == it.regex }
                ?: parse(regexToParse)
        }
    }

    object DAYLY : PLYProductPeriod("P1D", PLYPeriodUnit.DAY, 1)
    object WEEKLY : PLYProductPeriod("P1W", PLYPeriodUnit.WEEK, 1)
    object BIWEEKLY : PLYProductPeriod("P2W", PLYPeriodUnit.WEEK, 2)
    object QUATRIWEEKLY : PLYProductPeriod("P4W", PLYPeriodUnit.WEEK, 4)
    object MONTHLY : PLYProductPeriod("P1M", PLYPeriodUnit.MONTH, 1)
    object BIMONTLY : PLYProductPeriod("P2M", PLYPeriodUnit.MONTH, 2)
    object QUARTELY : PLYProductPeriod("P3M", PLYPeriodUnit.MONTH, 3)
    object SEMIANNUALLY : PLYProductPeriod("P6M", PLYPeriodUnit.MONTH, 6)
    object YEARLY : PLYProductPeriod("P1Y", PLYPeriodUnit.YEAR, 1)

    /**
     * Built only by parse, with the original input string kept as regex.
     */
    class UNKNOWN(
        override val regex: String,
        override val unit: PLYPeriodUnit,
        override val numberOfUnit: Int
    ) : PLYProductPeriod(regex, unit, numberOfUnit)

    /**
     * Multiplies by fixed averages, so "P1M" gives 30.4375 days and "P1Y" gives 365.25 days.
     */
    fun numberOfDays(cycles: Int = 1): Double = when (unit) {
        PLYPeriodUnit.DAY -> (numberOfUnit * cycles).toDouble()
        PLYPeriodUnit.WEEK -> numberOfUnit * cycles * 7.0
        PLYPeriodUnit.MONTH -> numberOfUnit * 30.4375 * cycles
        PLYPeriodUnit.YEAR -> numberOfUnit * 365.25 * cycles
    }

    fun numberOfWeeks(cycles: Int = 1): Double = when (unit) {
        PLYPeriodUnit.WEEK -> numberOfUnit.toDouble() * cycles
        else -> numberOfDays(cycles) / 7
    }

    /**
     * Units below a month go through a 365.25-day year, so "P7D" gives 7 * 12 / 365.25 ≈ 0.23
     * months.
     */
    fun numberOfMonths(cycles: Int = 1): Double = when (unit) {
        PLYPeriodUnit.DAY -> numberOfUnit * cycles * 12 / 365.25
        PLYPeriodUnit.WEEK -> numberOfUnit * cycles * 12 * 7 / 365.25
        PLYPeriodUnit.MONTH -> numberOfUnit.toDouble() * cycles
        PLYPeriodUnit.YEAR -> numberOfUnit * cycles * 12.0
    }

    /**
     * For months the value divides by 3, so "P2M" gives about 0.67 quarters.
     */
    fun numberOfQuarters(cycles: Int = 1): Double = when (unit) {
        PLYPeriodUnit.DAY -> numberOfUnit * cycles * 4 / 365.25
        PLYPeriodUnit.WEEK -> numberOfUnit * cycles * 4 * 7 / 365.25
        PLYPeriodUnit.MONTH -> (numberOfUnit * cycles).toDouble() / 3
        PLYPeriodUnit.YEAR -> numberOfUnit * cycles * 4.0
    }

    fun numberOfYears(cycles: Int = 1): Double = when (unit) {
        PLYPeriodUnit.DAY -> numberOfUnit * cycles / 365.25
        PLYPeriodUnit.WEEK -> numberOfUnit * cycles * 7 / 365.25
        PLYPeriodUnit.MONTH -> (numberOfUnit * cycles).toDouble() / 12
        PLYPeriodUnit.YEAR -> numberOfUnit.toDouble() * cycles
    }

    /**
     * Uses the unit's plural resource with numberOfUnit as the quantity.
     */
    fun toLocale(): String {
        return PLYManager.context.getPlural(unit.locale, numberOfUnit)
    }

    /**
     * The quantity is the unit count times cycles, so "P1M" with 3 cycles asks for the plural of 3
     * months.
     */
    fun toLocaleDuration(cycles: Int = 1): String {
        return PLYManager.context.getPlural(unit.localeDuration, numberOfUnit * cycles)
    }

    /**
     * Prints the simple class name, for example "DAYLY(...)" for a singleton and "UNKNOWN(...)"
     * for a parsed period.
     */
    override fun toString(): String {
        return "${this::class.java.simpleName}(regex=$regex, unit=$unit, numberOfUnit=$numberOfUnit)"
    }
}
