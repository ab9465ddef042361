package com.cyvazo.sdk.commmon.http

import com.cyvazo.android.common.http.model.Query
import java.net.URL
import java.net.URLEncoder

/**
 * The request URL: [url] with the queries appended, names and values URL-encoded.
 */
internal object UrlBuilder {
    fun build(url: String, queries: List<Query>): URL {
        if (queries.isEmpty()) return URL(url)
        val query = queries.joinToString("&") {
            URLEncoder.encode(it.name, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        return URL(url + (if (url.contains('?')) "&" else "?") + query)
    }
}
