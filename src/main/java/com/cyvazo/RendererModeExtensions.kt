/*
 * Membership checks for specific renderer modes within a list.
 */
package com.cyvazo

val List<RendererMode>.containsNative: Boolean
    get() = any { it == RendererMode.NATIVE }

val List<RendererMode>.containsWireframe: Boolean
    get() = any { it == RendererMode.WIREFRAME }
