/*
 * Models a task outcome. A success carries a typed body, and a failure carries an optional error
 * response or exception. Both carry the response code and headers.
 */
package com.cyvazo

import com.cyvazo.android.common.http.model.Header

internal sealed interface TaskResult<out T> {

    val responseCode: Int
    val headers: List<Header>

    data class Success<T>(
        override val responseCode: Int,
        override val headers: List<Header>,
        val body: T
    ) : TaskResult<T>

    data class Failure(
        override val responseCode: Int,
        override val headers: List<Header>,
        val error: ErrorResponse? = null,
        val exception: Exception? = null
    ) : TaskResult<Nothing> {

        // For example, 404 is permanent and 503 is not. The data-collection error code also counts
        // as permanent.
        fun isPermanent(): Boolean {
            return (responseCode in 400..499) || (responseCode == ErrorCode.CANNOT_COLLECT_REQUIRED_DATA_ERROR.code)
        }
    }
}
