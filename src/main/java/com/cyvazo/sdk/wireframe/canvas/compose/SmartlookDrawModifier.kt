/*
 * A Compose draw modifier carrying an id and a sensitivity flag that reports its drawing to a
 * ComposeCanvas. When the companion is first used, it looks up the static nextDrawNode method on
 * LayoutNodeDrawScopeKt by reflection and keeps null if that lookup fails. At draw time it follows
 * private fields of the draw scope down to the android.graphics.Canvas. Only when that canvas is a
 * ComposeCanvas does it try three field layouts in turn to find a ViewGroup behind the next node's
 * onDraw block. If that group has a first child, the child goes to the canvas's a method;
 * otherwise drawContent runs between the canvas's a and d calls.
 */
package com.cyvazo.sdk.wireframe.canvas.compose

import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.draw.DrawModifier
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import com.cyvazo.sdk.common.utils.extensions.get

data class SmartlookDrawModifier(
    val id: String?,
    val isSensitive: Boolean?
) : DrawModifier {
    companion object {
        /**
         * The result is null if either class or the method is missing, since
         * ClassNotFoundException and NoSuchMethodException are both ReflectiveOperationExceptions;
         * accessibility is switched on only when the method is found.
         */
        @Deprecated("This is a hack")
        private val nextDrawNodeMethod = try {
            val delegatableNodeClass = Class.forName("androidx.compose.ui.node.DelegatableNode")
            val layoutNodeDrawScopeKtClass =
                Class.forName("androidx.compose.ui.node.LayoutNodeDrawScopeKt")
            val method = layoutNodeDrawScopeKtClass.getDeclaredMethod(
                "nextDrawNode",
                delegatableNodeClass
            )
            method
        } catch (ex: ReflectiveOperationException) {
            null
        }.also {
            it?.isAccessible = true
        }
    }

    override fun ContentDrawScope.draw() {
        var canvasDrawScope: Any?
        val canvas = try {
            // The chain is canvasDrawScope, then drawParams, then canvas, then internalCanvas. A
            // null link short-circuits to null, and a missing field also gives null through the
            // catch.
            canvasDrawScope = get<Any>("canvasDrawScope")
            val drawParams = canvasDrawScope?.get<Any>("drawParams")
            val canvas = drawParams?.get<Any>("canvas")
            val internalAndroidCanvas = canvas?.get<Any>("internalCanvas")
            internalAndroidCanvas as Canvas?
        } catch (ignore: NoSuchFieldException) {
            null
        }
        // A plain Canvas or null fails this cast and takes the else branch, which only draws the
        // content.
        val composeCanvas = canvas as? ComposeCanvas
        if (composeCanvas != null) {
            var drawNode: Any?
            var layoutNode: Any?
            var androidView: ViewGroup? = null
            // First layout: the static method is invoked with a null receiver on the drawNode
            // field, and the onDraw block of the next node yields the ViewGroup through this$0. If
            // nextDrawNodeMethod is null, androidView simply stays null.
            try {
                drawNode = get<Any>("drawNode")
                val nextDrawNode =
                    drawNode?.let { nextDrawNodeMethod?.invoke(null, it) }
                val drawBlockInterface = nextDrawNode?.get<Any>("onDraw")
                androidView = drawBlockInterface?.get<Any>("this\$0") as ViewGroup?
            } catch (ex1: NoSuchFieldException) {
                // Second layout: the same next node, but onDraw sits on its element field. Only
                // NoSuchFieldException moves on to the next layout; other exceptions leave draw.
                try {
                    drawNode = get<Any>("drawNode")
                    val nextDrawNode =
                        drawNode?.let { nextDrawNodeMethod?.invoke(null, it) }
                    layoutNode = nextDrawNode?.get<Any>("element")
                    val drawBlockInterface = layoutNode?.get<Any>("onDraw")
                    androidView = drawBlockInterface?.get<Any>("this\$0") as ViewGroup?
                } catch (ex2: NoSuchFieldException) {
                    // Third layout: drawEntity, then next, then modifier, then onDraw. If a field
                    // is missing here as well, androidView stays null.
                    try {
                        drawNode = get<Any>("drawEntity")
                        val next = drawNode?.get<Any>("next")
                        val modifier = next?.get<Any>("modifier")
                        val drawBlockInterface = modifier?.get<Any>("onDraw")
                        androidView = drawBlockInterface?.get<Any>("this\$0") as ViewGroup?
                    } catch (ignore: NoSuchFieldException) {
                    }
                }
            }

            // getChildAt returns null for an empty group, so a group without children falls
            // through to the else branch.
            val androidViewInSubTree = androidView?.getChildAt(0)
            if (androidViewInSubTree != null) {
                // This branch does not call drawContent itself.
                composeCanvas.a(androidViewInSubTree, this@SmartlookDrawModifier)
            } else {
                // "drawEntity" is only consulted when the "drawNode" field does not exist
                var name = try {
                    get<Any>("drawNode")?.toString()
                } catch (ignore: NoSuchFieldException) {
                    try {
                        get<Any>("drawEntity")?.toString()
                    } catch (ignore: NoSuchFieldException) {
                        null
                    }
                }

                // If the node field holds null, or neither field exists, the name becomes
                // "_unknown"; d runs only after drawContent returns.
                composeCanvas.a(this@SmartlookDrawModifier, name ?: "_unknown")
                drawContent()
                composeCanvas.d()
            }
        } else {
            // When the canvas is not a ComposeCanvas, the content is drawn with no extra calls.
            drawContent()
        }
    }
}
