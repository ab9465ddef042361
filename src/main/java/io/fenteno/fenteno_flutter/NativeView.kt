package io.fenteno.fenteno_flutter

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * The platform view that [NativeViewFactory] creates for Dart: a container for the view that its
 * creation params ask for.
 */
class NativeView(
    context: Context,
    val viewId: Int,
    val creationParams: Map<String?, Any?>?,
    val channel: MethodChannel
) : PlatformView {

    private val container = FrameLayout(context)

    override fun getView(): View = container

    override fun dispose() {
        container.removeAllViews()
    }
}
