/*
 * Defines logging categories as Long bit flags, one bit per category, so several combine into one
 * mask with or and are tested with and. The private LOG_KEYWORDS holds a display name for NONE and
 * for each flag, kept in declaration order by its linked map.
 */
package com.cyvazo.sdk.log

object LogAspect {

    /**
     * SOURCE retention drops this annotation at compilation, so reflection can never read it.
     */
    @Retention(AnnotationRetention.SOURCE)
    annotation class Aspect

    // PRIVATE VARIABLES

    private val LOG_KEYWORDS = linkedMapOf(
        NONE to "NONE",
        REST to "REST",
        LAYOUT to "LAYOUT",
        SDK_METHODS to "API_CALLS",
        VIDEO_CAPTURE to "VIDEO_CAPTURE",
        LIFECYCLE to "LIFECYCLE",
        AUTOMATIC_EVENT_DETECTION to "AUTOMATIC_EVENT_DETECTION",
        VIDEO_ENCODING to "VIDEO_ENCODING",
        NETWORK_INTERCEPTING to "NETWORK_INTERCEPTING",
        AUTO_INTEGRATION to "AUTO_INTEGRATION",
        ORIENTATION_CHANGES to "ORIENTATION_CHANGES",
        RENDERING_HISTOGRAM to "RENDERING_HISTOGRAM",
        SESSION to "SESSION",
        VISITOR to "VISITOR",
        IDENTIFICATION to "IDENTIFICATION",
        RECORD to "RECORD",
        STORAGE to "STORAGE",
        CRASH_TRACKING to "CRASH_TRACKING",
        CUSTOM_EVENTS to "CUSTOM_EVENTS",
        SCREEN_CAPTURE to "SCREEN_CAPTURE",
        BLACKLISTING to "BLACKLISTING",
        JSON to "JSON",
        CONSISTENCY to "CONSISTENCY",
        RECORD_STORAGE to "RECORD_STORAGE",
        INTERNAL_ERROR_LOG to "INTERNAL_ERROR_LOG",
        JOB to "JOB",
        THREAD to "THREAD",
        BRIDGE_WIREFRAME to "BRIDGE_WIREFRAME",
        API to "API"
    )

    // CONSTANTS

    const val NONE = 0L
    /**
     * REST takes bit 0 (value 1); each later flag takes the next bit, so no two flags overlap.
     */
    const val REST = 1L
    const val LAYOUT = 1L shl 1
    /**
     * In LOG_KEYWORDS this flag's name is API_CALLS, not its constant name.
     */
    const val SDK_METHODS = 1L shl 2

    const val VIDEO_CAPTURE = 1L shl 3
    const val LIFECYCLE = 1L shl 4

    const val AUTOMATIC_EVENT_DETECTION = 1L shl 5

    const val VIDEO_ENCODING = 1L shl 6
    const val NETWORK_INTERCEPTING = 1L shl 7

    const val AUTO_INTEGRATION = 1L shl 8
    const val ORIENTATION_CHANGES = 1L shl 9
    const val RENDERING_HISTOGRAM = 1L shl 10

    const val SESSION = 1L shl 11
    const val VISITOR = 1L shl 12

    const val IDENTIFICATION = 1L shl 13

    const val RECORD = 1L shl 14
    const val STORAGE = 1L shl 15
    const val CRASH_TRACKING = 1L shl 16
    const val CUSTOM_EVENTS = 1L shl 17
    const val SCREEN_CAPTURE = 1L shl 18
    const val BLACKLISTING = 1L shl 19

    const val JSON = 1L shl 20
    const val CONSISTENCY = 1L shl 21
    const val RECORD_STORAGE = 1L shl 22
    const val INTERNAL_ERROR_LOG = 1L shl 23
    const val JOB = 1L shl 24

    const val THREAD = 1L shl 25
    const val BRIDGE_WIREFRAME = 1L shl 26
    /**
     * API uses bit 27 (value 134217728), leaving bits 28 to 63 free; a new flag also needs a
     * LOG_KEYWORDS entry and a term in ALL.
     */
    const val API = 1L shl 27

    /**
     * ORs all 28 flags into bits 0 to 27, value 268435455; NONE adds no bit. Example: ALL and
     * VIDEO_CAPTURE gives 8, which is nonzero.
     */
    const val ALL = REST or LAYOUT or SDK_METHODS or VIDEO_CAPTURE or LIFECYCLE or
            AUTOMATIC_EVENT_DETECTION or VIDEO_ENCODING or NETWORK_INTERCEPTING or
            AUTO_INTEGRATION or ORIENTATION_CHANGES or RENDERING_HISTOGRAM or
            SESSION or VISITOR or IDENTIFICATION or RECORD or STORAGE or CRASH_TRACKING or
            CUSTOM_EVENTS or SCREEN_CAPTURE or BLACKLISTING or JSON or CONSISTENCY or
            RECORD_STORAGE or INTERNAL_ERROR_LOG or JOB or THREAD or BRIDGE_WIREFRAME or API
}
