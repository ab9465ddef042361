package io.fenteno.fenteno_flutter

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import io.fenteno.ext.Fenteno
import io.fenteno.ext.PLYPresentationViewProperties
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * The platform view that [NativeViewFactory] creates for Dart: the presentation (paywall) view for
 * the presentation or placement that its creation params name. Its result and its closing are
 * sent to Dart over the factory's channel, with this view's id.
 */
class NativeView(
    context: Context,
    val viewId: Int,
    val creationParams: Map<String?, Any?>?,
    val channel: MethodChannel
) : PlatformView {

    private val container = FrameLayout(context)

    init {
        val properties = PLYPresentationViewProperties(
            placementId = creationParams?.get("placementId") as String?,
            presentationId = creationParams?.get("presentationId") as String?,
            onClose = { channel.invokeMethod("onClose", mapOf("viewId" to viewId)) }
        )
        Fenteno.presentationView(context, properties) { result, plan ->
            channel.invokeMethod(
                "onPresentationResult",
                mapOf("viewId" to viewId, "result" to result.name, "plan" to plan?.vendorId)
            )
        }?.let { container.addView(it) }
    }

    override fun getView(): View = container

    override fun dispose() {
        container.removeAllViews()
    }
}
