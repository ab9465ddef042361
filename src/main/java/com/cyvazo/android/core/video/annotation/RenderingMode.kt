/*
 * Lists three rendering modes, each carrying a lowercase string code.
 */
package com.cyvazo.android.core.video.annotation

enum class RenderingMode(private val code: String) {
    NO_RENDERING("no_rendering"),
    NATIVE("native"),
    WIREFRAME("wireframe")
}
