/*
 * Builds a URL by replacing each case-sensitive :visitorId placeholder in a pattern with the given
 * ID.
 */
package com.cyvazo

import java.net.URL

class VisitorUrlTemplate(val pattern: String) {

    private companion object {
        private const val VISITOR_ID = ":visitorId"
    }

    fun buildUrl(visitorId: String): URL = URL(pattern.replace(VISITOR_ID, visitorId, false))
}
