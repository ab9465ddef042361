package com.cyvazo.sdk.commmon.http

import com.cyvazo.android.common.http.model.Header

/**
 * The response's header fields as headers, one per value; names lower-cased, the status line left out.
 */
internal object HeaderMapper {
    fun mapHttpHeaders(fields: Map<String?, List<String>>): ArrayList<Header> {
        val headers = ArrayList<Header>()
        fields.forEach { (name, values) ->
            if (name != null) values.forEach { headers += Header(name.lowercase(), it) }
        }
        return headers
    }
}
