/*
 * Each mode object fixes three capability flags. The public check methods return a flag's value,
 * and they log through PLYLogger when that capability is off and displayLog is true. The flags are
 * protected, so outside code reads capabilities only through these checks. Full enables all three,
 * while PaywallObserver enables everything except validation.
 */
package io.fenteno.ext

/**
 * Mode in which the SDK runs, deciding which features are enabled.
 */
sealed class PLYRunningMode {

    /**
     * Enables paywalls, transaction observing and validation, so every check returns true and logs
     * nothing.
     */
    object Full: PLYRunningMode() {
        override val name: String = "full"

        override val displaysPaywall: Boolean = true

        override val observesTransactions: Boolean = true

        override val validatesTransactions: Boolean = true
    }

    /**
     * Displays paywalls and observes transactions, but does not validate them.
     */
    object PaywallObserver: PLYRunningMode() {
        override val name: String = "paywallObserver"

        override val displaysPaywall: Boolean = true

        override val observesTransactions: Boolean = true

        override val validatesTransactions: Boolean = false
    }

    /**
     * Inserted into the log messages to tell the user which mode is active.
     */
    abstract val name: String

    protected abstract val displaysPaywall: Boolean

    protected abstract val observesTransactions: Boolean

    protected abstract val validatesTransactions: Boolean

    /**
     * intendedAction fills in the log text: for example, "display paywalls" gives "you cannot
     * display paywalls in this mode". The return value never depends on displayLog or logLevel.
     */
    fun checkCanDisplayPaywall(
        intendedAction: String = "display paywalls",
        displayLog: Boolean = true,
        logLevel: LogLevel = LogLevel.ERROR
    ): Boolean {
        if (!displaysPaywall && displayLog) {
            PLYLogger.log(
                "You are currently in $name mode, you cannot $intendedAction in this mode.\n" +
                        "If you want to $intendedAction using Fenteno, consider using paywallObserver or full modes.",
                logLevel = logLevel
            )
        }
        return displaysPaywall
    }

    /**
     * Unlike the other two checks, logging is off by default here, so a refusal stays silent
     * unless displayLog is passed as true.
     */
    fun checkCanObserveTransaction(
        intendedAction: String = "observe transactions",
        displayLog: Boolean = false,
        logLevel: LogLevel = LogLevel.ERROR
    ): Boolean {
        if (!observesTransactions && displayLog) {
            PLYLogger.log(
                "You are currently in $name mode, you cannot $intendedAction in this mode.\n" +
                        "If you want to $intendedAction using Fenteno, consider using transactionOnly, observer, paywallObserver or full modes.",
                logLevel = logLevel
            )
        }
        return observesTransactions
    }

    fun checkCanValidateTransaction(
        intendedAction: String = "make purchases",
        displayLog: Boolean = true,
        logLevel: LogLevel = LogLevel.ERROR
    ): Boolean {
        if (!validatesTransactions && displayLog) {
            PLYLogger.log(
                "You are currently in $name mode, you cannot $intendedAction in this mode.\n" +
                        "If you want to $intendedAction using Fenteno, consider using full mode.",
                logLevel = logLevel
            )
        }
        return validatesTransactions
    }
}
