/*
 * Turns API lifecycle and validation events into fixed, readable log lines. Each public method
 * builds one message, often embedding the rejected value or the allowed bounds, and passes it to
 * one of two private helpers. logInfo covers repeated start or stop calls and a start without a
 * project key; logWarning covers input that was rejected or ignored. Both helpers hand Logger a
 * small function object that returns the finished text, along with the same numeric category and
 * the "API" tag.
 */
package com.cyvazo

import com.cyvazo.sdk.common.logger.Logger

internal object ApiLogger {

    fun logStartRecordingAlreadyStarted() {
        logInfo("startRecording(): SDK recording was already started.")
    }

    fun logStopRecordingAlreadyStopped() {
        logInfo("stopRecording(): SDK recording was already stopped.")
    }

    fun logStartedWithoutProjectKey() {
        logInfo("SDK started without project key. Recording will continue, but the records will not be uploaded.")
    }

    /**
     * The message is already built by the caller; wrapping it in InfoMessage only adapts it to the
     * () -> String form that Logger.i takes.
     */
    private fun logInfo(message: String) {
        Logger.i(134217728L, Tag, InfoMessage(message))
    }

    fun logNullProjectKey() {
        logWarning("Project key cannot be null. Recording will continue, but the records will not be uploaded.")
    }

    fun logInvalidProjectKeySymbols(
            projectKey: String?
    ) {
        logWarning("Project key: $projectKey, contains invalid symbols."
                + " Recording will continue, but the records will not be uploaded.")
    }

    fun logInvalidProjectKeyLength(
            projectKey: String?,
            expectedLength: Int
    ) {
        logWarning("Project key: $projectKey, must have exact length of $expectedLength characters."
                + " Recording will continue, but the records will not be uploaded.")
    }

    fun logProjectKeyChangedAfterSet() {
        logWarning("Project Key cannot be changed once set."
                + " Use reset() to clean Smartlook instance for setting it up with a different project.")
    }

    fun logUnmatchedNavigationExit(
            className: String
    ) {
        logWarning("Tracking $className EXIT navigation event without matching ENTER event. Duration will be unset.")
    }

    fun logInvalidPropertyNameSymbols(
            name: String?
    ) {
        logWarning("Property name contains invalid symbols: $name")
    }

    fun logPropertyNameLengthOutOfRange(
            name: String?,
            range: IntRange
    ) {
        // Both ends of the IntRange are printed as given, so a range of 1..40 reads "between 1 and
        // 40", with both bounds inclusive.
        logWarning("Property name must have length between ${range.first} and ${range.last} symbols: $name")
    }

    fun logNullPropertyName() {
        logWarning("Property name cannot be null.")
    }

    fun logNullEventName() {
        logWarning("Event name cannot be null.")
    }

    fun logPropertyValueTooBig(
            value: String,
            maxSize: String
    ) {
        // maxSize arrives as text, so the caller decides how the limit is formatted; the full
        // value follows on a new line.
        logWarning("Property value must not be bigger than $maxSize:\n$value")
    }

    fun logInvalidEventNameSymbols(
            name: String?
    ) {
        logWarning("Event name contains invalid symbols: $name")
    }

    fun logEventNameLengthOutOfRange(
            name: String?,
            range: IntRange
    ) {
        logWarning("Event name must have length between ${range.first} and ${range.last} symbols: $name")
    }

    fun logEventsWhenNotStarted() {
        logWarning("Events cannot be tracked when SDK was not started.")
    }

    fun logNullIdentifier() {
        logWarning("Identifier cannot be null. To reset user, use user.openNew().")
    }

    fun logInvalidSmartlookIdFormat() {
        logWarning("Property 'smartlookId' has wrong format. Value is ignored.")
    }

    fun logIdentifierLengthOutOfRange(
            identifier: String?,
            range: IntRange
    ) {
        logWarning("Identifier must have length between ${range.first} and ${range.last} symbols: $identifier")
    }

    fun logSetupError(
            responseCode: Int,
            errorResponse: ErrorResponse?
    ) {
        // errorResponse may be null, and the safe call then prints "message = null" instead of
        // failing.
        logWarning("setup() error: code = $responseCode, message = ${errorResponse?.message}")
    }

    private fun logWarning(message: String) {
        Logger.w(134217728L, Tag, WarningMessage(message))
    }

    /**
     * The text is fixed when the object is created, and invoke returns it unchanged on every call.
     */
    private class InfoMessage(private val message: String) : () -> String {

        override fun invoke(): String = message
    }

    private class WarningMessage(private val message: String) : () -> String {

        override fun invoke(): String = message
    }

    /**
     * This tag is shared by every message in this object, info and warning alike.
     */
    private const val Tag = "API"
}
