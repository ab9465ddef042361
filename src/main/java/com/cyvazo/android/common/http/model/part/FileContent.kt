/*
 * Part whose payload is streamed from a file without loading it into memory.
 */
package com.cyvazo.android.common.http.model.part

import java.io.File

data class FileContent(
    override val dispositionName: String,
    override val dispositionFileName: String?,
    override val type: String,
    override val encoding: String? = null,
    val file: File
) : Content {

    /**
     * Read on each access, so it reflects the file's size when the headers are written.
     */
    override val length: Long
        get() = file.length()

}
