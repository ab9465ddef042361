/*
 * Creates Flutter platform views: each create call casts the creation arguments to a map and
 * passes them, along with this factory's single method channel, to a new NativeView.
 */
package io.fenteno.fenteno_flutter

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class NativeViewFactory(binaryMessenger: BinaryMessenger) :
    PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * Opened once per factory, so every view this factory creates shares the same channel.
     */
    private val channel: MethodChannel =
        MethodChannel(binaryMessenger, "native_view_channel")


    @Suppress("UNCHECKED_CAST")
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        // A null args value stays null, but a non-map value throws ClassCastException here.
        val creationParams = args as Map<String?, Any?>?
        return NativeView(context, viewId, creationParams, channel)
    }

    companion object
}
