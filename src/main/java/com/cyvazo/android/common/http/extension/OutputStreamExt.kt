/*
 * Serializes a list of body parts into a multipart/form-data stream. `write` emits each part in
 * order: a boundary line, a Content-Disposition line, then transfer-encoding, encoding, type and
 * length headers, a blank line and the payload. A closing boundary ends the body. The payload
 * source depends on the part's concrete type, and all text goes through `writeString` as UTF-8.
 */
package com.cyvazo.android.common.http.extension

import com.cyvazo.android.common.http.model.part.AbstractContent
import com.cyvazo.android.common.http.model.part.ByteArrayContent
import com.cyvazo.android.common.http.model.part.Content
import com.cyvazo.android.common.http.model.part.FileContent
import com.cyvazo.android.common.http.model.part.StringContent
import java.io.FileNotFoundException
import java.io.IOException
import java.io.OutputStream

/**
 * Writes [string] into the OutputStream as UTF-8 bytes
 */
@Throws(
    IOException::class
)
internal fun OutputStream.writeString(
    string: String
) {
    // UTF-8 matches how `StringContent.length` counts bytes, so the declared Content-Length equals
    // the bytes written.
    write(string.toByteArray(Charsets.UTF_8))
}

/**
 * Writes [contents] as multipart/form-data parts separated by [boundary].
 * File parts are streamed, so the file is not read fully into memory.
 */
@Throws(
    FileNotFoundException::class
)
internal fun OutputStream.write(
    contents: List<Content>,
    boundary: String
) {

    for (content in contents) {

        // The check runs before this part's boundary is written, but any earlier parts are already
        // in the stream when it throws.
        if (content is FileContent) {
            val file = content.file
            if (!file.exists()) {
                throw FileNotFoundException("File body part '${file.absolutePath}' doesn't exist")
            }
        }

        writeString("--$boundary\r\n")

        buildString {

            StringBuilder().apply {

                append("Content-Disposition: form-data")

                append("; ")
                // For example, name "avatar" with file name "a.png" yields `Content-Disposition:
                // form-data; name="avatar"; filename="a.png"`.
                append("""name="${content.dispositionName}"""")

                content
                    .dispositionFileName
                    ?.let {
                        append("; ")
                        append("""filename="$it"""")
                    }

            }
                .toString()
                .let {
                    append(it)
                }

        }.also {
            writeString("$it\r\n")
        }

        val isFile = content is FileContent
        // Among the shown part types, only `StringContent` gets no binary transfer-encoding line.
        if (isFile || content is ByteArrayContent || content is AbstractContent)
            writeString("Content-Transfer-Encoding: binary\r\n")
        if (content.encoding != null)
            writeString("Content-Encoding: ${content.encoding}\r\n")
        writeString("Content-Type: ${content.type}\r\n")
        writeString("Content-Length: ${content.length}\r\n")
        // The empty line ends the part headers, and the payload follows directly.
        writeString("\r\n")
        // A part type matching none of these branches still gets its headers but no payload.
        if (isFile) {
            (content as FileContent).file.inputStream().use { it.copyTo(this) }
        } else if (content is StringContent) {
            writeString(content.string)
        } else if (content is ByteArrayContent) {
            write(content.bytes)
        } else if (content is AbstractContent) {
            content.copyInto(this)
        }
        // This CRLF ends the payload, so the next boundary starts on its own line.
        writeString("\r\n")

    }

    // The closing delimiter carries a trailing `--`; for an empty list, the body is only this
    // line.
    writeString("--$boundary--\r\n")
}
