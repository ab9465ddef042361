/*
 * Closed set of capture modes, each tagged with a string code; NoRendering also carries a flag.
 */
package com.cyvazo

sealed class CaptureMode(private val code: String) {

    object WireframeMode : CaptureMode("wireframe")
    object NativeMode : CaptureMode("native")
    data class NoRendering(val nativeIncluded: Boolean) : CaptureMode("no_rendering")
}
