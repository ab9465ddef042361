/*
 * Maps each CaptureMode onto the enums used by the frame capturer, the renderer feature list and
 * the rendering-mode annotation. Each when is exhaustive over the sealed class, so adding a mode
 * makes every mapping here fail to compile until it is handled.
 */
package com.cyvazo

import com.cyvazo.android.core.video.annotation.RenderingMode
import com.cyvazo.sdk.capturer.FrameCapturer

/**
 * NativeMode maps to WIREFRAME_SCREENSHOT, not to a separately named native capturer mode.
 */
internal fun CaptureMode.toFrameCapturerMode(): FrameCapturer.Mode = when (this) {
    is CaptureMode.NoRendering -> FrameCapturer.Mode.NONE
    is CaptureMode.NativeMode -> FrameCapturer.Mode.WIREFRAME_SCREENSHOT
    is CaptureMode.WireframeMode -> FrameCapturer.Mode.WIREFRAME
}

/**
 * WIREFRAME is in every result; NATIVE is added for NativeMode, and for NoRendering only when
 * nativeIncluded is true, e.g. NoRendering(true) gives [WIREFRAME, NATIVE].
 */
fun CaptureMode.toFeatureList(): List<RendererMode> = when (this) {
    is CaptureMode.NoRendering -> if (nativeIncluded) listOf(RendererMode.WIREFRAME, RendererMode.NATIVE) else listOf(RendererMode.WIREFRAME)
    is CaptureMode.WireframeMode -> listOf(RendererMode.WIREFRAME)
    is CaptureMode.NativeMode -> listOf(RendererMode.WIREFRAME, RendererMode.NATIVE)
}

fun CaptureMode.toRenderingMode(): RenderingMode = when (this) {
    is CaptureMode.NoRendering -> RenderingMode.NO_RENDERING
    is CaptureMode.WireframeMode -> RenderingMode.WIREFRAME
    is CaptureMode.NativeMode -> RenderingMode.NATIVE
}
