/*
 * Replaces countdown placeholders such as {{COUNTDOWN.DAYS(...)}} in a string with the time left
 * until a target date. parse finds each placeholder for one tag and reads its comma-separated
 * settings. The settings pick the target date: a passed date, an offset from now, a date string,
 * or a per-user start stored in PLYUserAttributeManager. getValue then formats the remaining
 * units. The caller gets the rewritten text and the last target date used.
 */
package io.fenteno.common

import io.fenteno.managers.PLYUserAttributeManager
import io.fenteno.views.toDate

import java.text.DecimalFormat
import java.util.Date

internal object CountdownHelper {
    enum class CountdownTag(val value: String) {
        MONTHS("COUNTDOWN.MONTHS"),
        DAYS("COUNTDOWN.DAYS"),
        HOURS("COUNTDOWN.HOURS"),
        MINUTES("COUNTDOWN.MINUTES"),
        SECONDS("COUNTDOWN.SECONDS")
    }

    private fun currentDate() = Date()

    internal fun getEndDate(countdownValue: Long): Date {
        val endDate = Date()
        // The offset is in seconds and is converted to milliseconds.
        endDate.time += countdownValue * 1000
        return endDate
    }

    internal fun getRelativeTimerDate(date: Date?, offsetInSeconds: Long): Date? {
        return date ?: this.getEndDate(offsetInSeconds)
    }

    /**
     * The first call stores now under key, so every later call counts from that stored start. For
     * example, an offset of 3600 always lands one hour after the first call. A stored value that
     * is not a Date gives null.
     */
    internal fun getUserCentricTimerDate(key: String, offsetInSeconds: Long): Date? {
        val value = PLYUserAttributeManager.get(key)
        if (value == null) {
            val date = currentDate()
            PLYUserAttributeManager.set(key, date)
            return Date(date.time + offsetInSeconds * 1000)
        }
        return if(value is Date) Date(value.time + offsetInSeconds * 1000) else null
    }

    internal fun getValue(date: Date, countdown: CountdownTag, withLabels: Boolean, doubleDigit: Boolean): String {
        val decimalFormat = DecimalFormat("##")
        decimalFormat.minimumIntegerDigits = if(doubleDigit)  2 else 1

        // Whole seconds left; a target at or before now formats as 0, or "00" with doubleDigit.
        var totalSeconds = date.time / 1000 - currentDate().time / 1000

        if (totalSeconds <= 0) {
            return decimalFormat.format(0)
        }

        when(countdown) {
            // With labels each unit shows its full total; without labels it shows the remainder
            // within the next larger unit, using 30-day months. For 90061 seconds left: HOURS
            // gives 25 with labels and 1 without, and MINUTES without labels gives 1501 % 60 = 1.
            CountdownTag.MONTHS -> totalSeconds = if(withLabels) totalSeconds /2592000 else (totalSeconds / 2592000) % 12
            CountdownTag.DAYS -> totalSeconds = if(withLabels) totalSeconds /86400 else (totalSeconds / 86400) % 30
            CountdownTag.HOURS -> totalSeconds = if(withLabels) totalSeconds /3600 else (totalSeconds / 3600) % 24
            CountdownTag.MINUTES -> totalSeconds = if(withLabels) totalSeconds /60 else (totalSeconds / 60) % 60
            CountdownTag.SECONDS -> totalSeconds = if(withLabels) totalSeconds else totalSeconds % 60
        }

        return decimalFormat.format(totalSeconds)
    }

    internal fun parse(countdown: CountdownTag, date: Date?, string: String): Pair<String, Date?> {
        return try {
            var text = string
            var targetDate: Date? = null
            // Captures everything inside the parentheses, e.g. "3600, true, false" from
            // {{COUNTDOWN.HOURS(3600, true, false)}}.
            val pattern = ("\\{\\{" + countdown.value + "\\(([^}]+)\\)\\}\\}").toRegex()

            for (match in pattern.findAll(string)) {
                match.groupValues.getOrNull(1)?.let { value ->
                    val settings = value.split(",")
                    val timer: Date?
                    val displayLabel: Boolean
                    val usePadding: Boolean

                    // Three settings mean a seconds offset or a date string, then flags. Four
                    // settings add a user-attribute key for a per-user start. Any other count
                    // means flags only, counted against the passed date; fewer than two settings
                    // throws and ends in the catch.
                    when(settings.size) {
                        3 -> {
                            displayLabel = settings[1].trim().toBoolean()
                            usePadding = settings[2].trim().toBoolean()
                            // A numeric first value uses the passed date when it is non-null, so
                            // the offset applies only when date is null.
                            timer = settings[0].trim().toDoubleOrNull()?.toLong()?.let { getRelativeTimerDate(date, it) } ?: settings[0].trim().toDate()
                        }
                        4 -> {
                            displayLabel = settings[1].trim().toBoolean()
                            usePadding = settings[2].trim().toBoolean()

                            val countdownValue = settings[0].trim().toDoubleOrNull()?.toLong()
                            timer = if(countdownValue != null) {
                                val date = getUserCentricTimerDate(settings[3].trim(), countdownValue)
                                if (date == null) {
                                    // A stored attribute that is not a Date clears the whole text,
                                    // so later matches find nothing to replace.
                                    text = ""
                                    null
                                } else {
                                     date
                                }
                            } else {
                                null
                            }
                        }
                        else -> {
                            displayLabel = settings[0].trim().toBoolean()
                            usePadding = settings[1].trim().toBoolean()
                            timer = date
                        }
                    }

                    // Placeholders whose timer stays null are left in the text unchanged.
                    timer?.let {
                        text = text.replace(match.value, getValue(it, countdown, displayLabel, usePadding))
                        targetDate = it
                    }
                }
            }
            return Pair(text, targetDate)
        } catch (t: Throwable) {
            return Pair(string, null)
        }
    }
}
