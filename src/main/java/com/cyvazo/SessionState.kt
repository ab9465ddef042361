/*
 * Mutable holder for a session's current record, that record's index and the time since start.
 */
package com.cyvazo

internal class SessionState(
    val sessionId: String,
    currentRecord: SessionRecord,
    val startTimestamp: Long
) {
    var currentRecord = currentRecord

    var currentRecordIndex: Int? = currentRecord.recordIndex

    /**
     * Recomputed from wall-clock time on every read.
     */
    val duration: Long
        get() = System.currentTimeMillis() - startTimestamp
}
