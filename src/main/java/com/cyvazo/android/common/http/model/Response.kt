package com.cyvazo.android.common.http.model

class Response(
    val code: Int,
    headers: ArrayList<Header>,
    val body: ByteArray
) {

    val headers: List<Header> = headers

    /**
     * True for 2xx only, for example 204 is successful and 301 is not.
     */
    val isSuccessful: Boolean
        get() = code in 200..299

}
