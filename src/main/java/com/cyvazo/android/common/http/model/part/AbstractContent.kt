/*
 * Base for parts that produce their own payload bytes.
 */
package com.cyvazo.android.common.http.model.part

import java.io.OutputStream

abstract class AbstractContent(
    override val dispositionName: String,
    override val dispositionFileName: String?,
    override val type: String,
    override val encoding: String? = null
) : Content {

    /**
     * `write` calls this after the part's headers and blank line, passing the multipart stream.
     */
    abstract fun copyInto(stream: OutputStream)

}
