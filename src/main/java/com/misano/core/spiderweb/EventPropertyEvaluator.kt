package com.misano.core.spiderweb

import com.misano.core.spiderweb.SpiderWebFlow.PropertyOperator
import com.misano.core.spiderweb.SpiderWebFlow.PropertyValue

/**
 * Evaluates event properties and user properties against spider web flow trigger conditions.
 */
object EventPropertyEvaluator {

    /**
     * Evaluates if the event and its properties match the trigger configuration.
     *
     * @param eventName The name of the event being tracked.
     * @param eventProperties The properties of the current event.
     * @param trigger The event trigger configuration to match against.
     * @param userProperties Current user properties (optional).
     * @return true if the event matches all configured conditions.
     */
    fun evaluateEvent(
        eventName: String,
        eventProperties: Map<String, Any?>,
        trigger: SpiderWebFlow.EventTrigger,
        userProperties: Map<String, Any?> = emptyMap()
    ): Boolean {
        // Event name must match
        if (eventName != trigger.eventName) {
            // The name check is exact and case-sensitive. It runs first, so properties are never
            // evaluated for other events.
            return false
        }

        // Evaluate event properties
        for ((key, eventProperty) in trigger.properties) {
            // All conditions must hold, and the first failure stops the check. Trigger properties
            // missing from the event fail it.
            val actualValue = eventProperties[key]
            if (!evaluateProperty(actualValue, eventProperty)) {
                return false
            }
        }

        // Evaluate user properties
        for ((key, eventProperty) in trigger.userProperties) {
            // User properties default to empty, so any user-property condition fails when none are
            // passed.
            val actualValue = userProperties[key]
            if (!evaluateProperty(actualValue, eventProperty)) {
                return false
            }
        }

        // A trigger with no property conditions matches on the event name alone.
        return true
    }


    /**
     * Evaluates a single property against its condition configuration.
     */
    private fun evaluateProperty(
        actualValue: Any?,
        property: SpiderWebFlow.EventProperty
    ): Boolean {
        // A missing or null value fails every condition, including NE and NIN, so a condition is
        // never met by a property being absent.
        if (actualValue == null) {
            return false
        }

        val value = property.value
        val operator = property.operator

        return when (value) {
            is PropertyValue.StringValue -> {
                evaluateString(actualValue, value, operator)
            }
            is PropertyValue.IntegerValue -> {
                evaluateInteger(actualValue, value, operator)
            }
            is PropertyValue.DoubleValue -> {
                evaluateDouble(actualValue, value, operator)
            }
            is PropertyValue.BooleanValue -> {
                evaluateBoolean(actualValue, value, operator)
            }
            is PropertyValue.StringListValue -> {
                evaluateStringList(actualValue, value, operator)
            }
            is PropertyValue.IntegerListValue -> {
                evaluateIntegerList(actualValue, value, operator)
            }
            is PropertyValue.DoubleListValue -> {
                evaluateDoubleList(actualValue, value, operator)
            }
            is PropertyValue.BooleanListValue -> {
                evaluateBooleanList(actualValue, value, operator)
            }
        }
    }

    /**
     * Evaluates string value against operator.
     */
    private fun evaluateString(
        actual: Any,
        expected: PropertyValue.StringValue,
        op: PropertyOperator
    ): Boolean {
        // A collection never matches a scalar condition, even under NE.
        if (actual is Collection<*>) return false
        // Any scalar is compared through toString, so Int 5 matches "5". Double 5.0 gives "5.0"
        // and does not match "5".
        val actualStr = actual.toString()
        val expectedStr = expected.value

        return when (op) {
            PropertyOperator.EQ -> actualStr == expectedStr
            PropertyOperator.NE -> actualStr != expectedStr
            // Ordering operators always fail on strings. The else branch also makes IN and NIN
            // fail here.
            PropertyOperator.LT,
            PropertyOperator.LTE,
            PropertyOperator.GT,
            PropertyOperator.GTE -> false // Operator doesn't apply to strings
            else -> false
        }
    }

    /**
     * Evaluates integer value against operator.
     */
    private fun evaluateInteger(
        actual: Any,
        expected: PropertyValue.IntegerValue,
        op: PropertyOperator
    ): Boolean {
        if (actual is Collection<*>) return false
        val actualInt = actual.toIntSafe() ?: return false
        val expectedInt = expected.value

        return when (op) {
            PropertyOperator.EQ -> actualInt == expectedInt
            PropertyOperator.NE -> actualInt != expectedInt
            PropertyOperator.LT -> actualInt < expectedInt
            PropertyOperator.LTE -> actualInt <= expectedInt
            PropertyOperator.GT -> actualInt > expectedInt
            PropertyOperator.GTE -> actualInt >= expectedInt
            else -> false
        }
    }

    /**
     * Evaluates double value against operator.
     */
    private fun evaluateDouble(
        actual: Any,
        expected: PropertyValue.DoubleValue,
        op: PropertyOperator
    ): Boolean {
        if (actual is Collection<*>) return false
        val actualDouble = actual.toDoubleSafe() ?: return false
        val expectedDouble = expected.value

        return when (op) {
            // Exact comparison with no tolerance. 0.1 + 0.2 does not equal 0.3.
            PropertyOperator.EQ -> actualDouble == expectedDouble
            PropertyOperator.NE -> actualDouble != expectedDouble
            PropertyOperator.LT -> actualDouble < expectedDouble
            PropertyOperator.LTE -> actualDouble <= expectedDouble
            PropertyOperator.GT -> actualDouble > expectedDouble
            PropertyOperator.GTE -> actualDouble >= expectedDouble
            else -> false
        }
    }

    /**
     * Evaluates boolean value against operator.
     */
    private fun evaluateBoolean(
        actual: Any,
        expected: PropertyValue.BooleanValue,
        op: PropertyOperator
    ): Boolean {
        if (actual is Collection<*>) return false
        val actualBool = actual.toBooleanSafe() ?: return false
        val expectedBool = expected.value

        return when (op) {
            PropertyOperator.EQ -> actualBool == expectedBool
            PropertyOperator.NE -> actualBool != expectedBool
            else -> false
        }
    }

    /**
     * Evaluates string list against operator.
     * For LIST operators, checks if ALL items in actualValue are present in expected value list.
     */
    private fun evaluateStringList(
        actual: Any,
        expected: PropertyValue.StringListValue,
        op: PropertyOperator
    ): Boolean {
        // Handle list input (actual value is a list)
        if (actual is Collection<*>) {
            // Null elements are dropped before matching. A list of only nulls becomes empty and
            // fails, even under NIN.
            val actualList = actual.mapNotNull { it?.toString() }
            // An empty actual list fails both IN and NIN, instead of passing IN vacuously.
            if (actualList.isEmpty()) return false

            return when (op) {
                PropertyOperator.IN -> {
                    // ALL items in actualList must be present in expected.value
                    actualList.all { expected.value.contains(it) }
                }
                PropertyOperator.NIN -> {
                    // NO items in actualList should be present in expected.value
                    actualList.none { expected.value.contains(it) }
                }
                else -> false
            }
        }

        // Handle single value input
        val actualStr = actual.toString()
        // A single value is checked for membership. NIN passes when it is absent from the expected
        // list.
        return when (op) {
            PropertyOperator.IN -> expected.value.contains(actualStr)
            PropertyOperator.NIN -> !expected.value.contains(actualStr)
            else -> false
        }
    }

    /**
     * Evaluates integer list against operator.
     * For LIST operators, checks if ALL items in actualValue are present in expected value list.
     */
    private fun evaluateIntegerList(
        actual: Any,
        expected: PropertyValue.IntegerListValue,
        op: PropertyOperator
    ): Boolean {
        // Handle list input (actual value is a list)
        if (actual is Collection<*>) {
            // Elements that cannot be converted are dropped, not failed. ["1", "x"] IN [1] is true
            // because "x" disappears first.
            val actualList = actual.mapNotNull { it?.toIntSafe() }
            if (actualList.isEmpty()) return false

            return when (op) {
                PropertyOperator.IN -> {
                    // ALL items in actualList must be present in expected.value
                    actualList.all { expected.value.contains(it) }
                }
                PropertyOperator.NIN -> {
                    // NO items in actualList should be present in expected.value
                    actualList.none { expected.value.contains(it) }
                }
                else -> false
            }
        }

        // Handle single value input
        val actualInt = actual.toIntSafe() ?: return false
        return when (op) {
            PropertyOperator.IN -> expected.value.contains(actualInt)
            PropertyOperator.NIN -> !expected.value.contains(actualInt)
            else -> false
        }
    }

    /**
     * Evaluates double list against operator.
     * For LIST operators, checks if ALL items in actualValue are present in expected value list.
     */
    private fun evaluateDoubleList(
        actual: Any,
        expected: PropertyValue.DoubleListValue,
        op: PropertyOperator
    ): Boolean {
        // Handle list input (actual value is a list)
        if (actual is Collection<*>) {
            // Unconvertible elements are dropped here too. Matching uses exact Double equality, so
            // 0.1f read from a Float becomes 0.10000000149011612 and does not match 0.1.
            val actualList = actual.mapNotNull { it?.toDoubleSafe() }
            if (actualList.isEmpty()) return false

            return when (op) {
                PropertyOperator.IN -> {
                    // ALL items in actualList must be present in expected.value
                    actualList.all { expected.value.contains(it) }
                }
                PropertyOperator.NIN -> {
                    // NO items in actualList should be present in expected.value
                    actualList.none { expected.value.contains(it) }
                }
                else -> false
            }
        }

        // Handle single value input
        val actualDouble = actual.toDoubleSafe() ?: return false
        return when (op) {
            PropertyOperator.IN -> expected.value.contains(actualDouble)
            PropertyOperator.NIN -> !expected.value.contains(actualDouble)
            else -> false
        }
    }

    /**
     * Evaluates boolean list against operator.
     * For LIST operators, checks if ALL items in actualValue are present in expected value list.
     */
    private fun evaluateBooleanList(
        actual: Any,
        expected: PropertyValue.BooleanListValue,
        op: PropertyOperator
    ): Boolean {
        // Handle list input (actual value is a list)
        if (actual is Collection<*>) {
            val actualList = actual.mapNotNull { it?.toBooleanSafe() }
            if (actualList.isEmpty()) return false

            return when (op) {
                PropertyOperator.IN -> {
                    // ALL items in actualList must be present in expected.value
                    actualList.all { expected.value.contains(it) }
                }
                PropertyOperator.NIN -> {
                    // NO items in actualList should be present in expected.value
                    actualList.none { expected.value.contains(it) }
                }
                else -> false
            }
        }

        // Handle single value input
        val actualBool = actual.toBooleanSafe() ?: return false
        return when (op) {
            PropertyOperator.IN -> expected.value.contains(actualBool)
            PropertyOperator.NIN -> !expected.value.contains(actualBool)
            else -> false
        }
    }

    /**
     * Safely converts any value to Int.
     */
    private fun Any.toIntSafe(): Int? {
        // Long and other numbers are narrowed with toInt, which truncates and wraps. 3.9 becomes
        // 3, and 4294967297L becomes 1. A string such as "3.9" gives null and fails.
        return when (this) {
            is Int -> this
            is Long -> this.toInt()
            is Number -> this.toInt()
            is String -> this.toIntOrNull()
            else -> null
        }
    }

    /**
     * Safely converts any value to Double.
     */
    private fun Any.toDoubleSafe(): Double? {
        return when (this) {
            is Double -> this
            is Float -> this.toDouble()
            is Int -> this.toDouble()
            is Long -> this.toDouble()
            is Number -> this.toDouble()
            is String -> this.toDoubleOrNull()
            else -> null
        }
    }

    /**
     * Safely converts any value to Boolean.
     */
    private fun Any.toBooleanSafe(): Boolean? {
        // toBooleanStrictOrNull accepts only exactly "true" or "false". "TRUE" or "1" gives null,
        // which fails the condition.
        return when (this) {
            is Boolean -> this
            is String -> this.toBooleanStrictOrNull()
            else -> null
        }
    }
}
