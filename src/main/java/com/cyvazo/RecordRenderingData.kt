/*
 * Value object describing one record of a session. Its equality and hash cover all four fields.
 * withProjectKey combines it with a project key to build a RecordData.
 */
package com.cyvazo

class RecordRenderingData(
        val sessionId: String,
        val recordIndex: Int,
        val sessionIsClosed: Boolean,
        val visitorId: String
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RecordRenderingData) return false

        if (sessionId != other.sessionId) return false
        if (recordIndex != other.recordIndex) return false
        if (sessionIsClosed != other.sessionIsClosed) return false
        if (visitorId != other.visitorId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sessionId.hashCode()
        // Standard 31-multiplier combination over the same fields that equals compares, so equal
        // objects hash alike.
        result = 31 * result + recordIndex.hashCode()
        result = 31 * result + (if (sessionIsClosed) 1 else 0)
        result = 31 * result + visitorId.hashCode()
        return result
    }

    override fun toString(): String {
        return "RecordRenderingData(sessionId=$sessionId, recordIndex=$recordIndex, sessionIsClosed=$sessionIsClosed, visitorId=$visitorId)"
    }

    /**
     * Project key goes into the fourth constructor position, between sessionIsClosed and
     * visitorId.
     */
    fun withProjectKey(projectKey: String) = RecordData(
            sessionId,
            recordIndex,
            sessionIsClosed,
            projectKey,
            visitorId
    )

}
