/*
 * Identifies a session by id, project key and visitor.
 */
package com.cyvazo

data class SessionData(
        val sessionId: String,
        val projectKey: String,
        val visitorId: String
)
