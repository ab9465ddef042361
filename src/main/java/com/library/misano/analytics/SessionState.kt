package com.library.misano.analytics

/** Helper data class to track session state */
data class SessionState(
    val timestampMillis: Long,
    val number: Int
) {
    /**
     * Scales milliseconds by 1000: 1500 ms gives id "1500000".
     */
    val id: String
        get() = (timestampMillis * 1000).toString()
}
