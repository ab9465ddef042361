/*
 * Renderer choices, each tied to a string code.
 */
package com.cyvazo

enum class RendererMode(val code: String) {
    NATIVE("NATIVE"),
    WIREFRAME("WIREFRAME");

    companion object {

        /**
         * Any unrecognised code, such as an empty string, falls back to NATIVE.
         */
        fun fromCode(code: String): RendererMode = when (code) {
            NATIVE.code -> NATIVE
            WIREFRAME.code -> WIREFRAME
            else -> NATIVE
        }

    }
}
