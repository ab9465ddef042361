/*
 * Inspects a Paint to decide how it can be wireframed: whether its effects are too complex to
 * reproduce, what shadow it casts, a text description of its settings, and the color it
 * effectively paints. Sampling that color draws into one shared 1x1 bitmap and canvas held by this
 * object, so every sampleColor call reuses the same mutable scratch state. withColor swaps the
 * paint color only for the duration of a block.
 */
package com.cyvazo.sdk.wireframe

import android.graphics.Bitmap
import android.graphics.BlendMode
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Build
import com.cyvazo.sdk.common.utils.dpToPxF
import com.cyvazo.sdk.common.utils.extensions.toArgbHexString
import com.cyvazo.sdk.common.utils.extensions.toKClass
import com.cyvazo.sdk.wireframe.model.Wireframe

internal object PaintUtils {

    /**
     * ARGB_8888 keeps full alpha and color, so getPixel returns the exact composited ARGB value.
     */
    private val scratchBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    private val scratchCanvas = Canvas(scratchBitmap)

    /**
     * May be null, as the safe call in sampleColor shows; RuntimeShader only exists on newer
     * platform levels.
     */
    private val runtimeShaderClass = "android.graphics.RuntimeShader".toKClass()

    /**
     * The 5dp threshold is converted to pixels once, to compare with shadowLayerRadius, which is
     * in pixels.
     */
    private val minShadowRadius = dpToPxF(5f)

    /**
     * The original color is put back after the block returns, so the caller's paint ends
     * unchanged.
     */
    inline fun Paint.withColor(newColor: Int, block: (Paint) -> Unit) {
        val originalColor = color
        color = newColor
        block.invoke(this)
        color = originalColor
    }

    fun Paint.resolveShadow(): Wireframe.Frame.Scene.Window.View.Skeleton.Flags.Shadow? {
        // shadowLayerRadius and shadowLayerColor are only readable from API 29, so older platforms
        // never report a shadow.
        return if (Build.VERSION.SDK_INT >= 29) {

            // Fast fail if shadowLayerRadius is under 5dp or shadow color is transparent
            val shadowColor = shadowLayerColor
            if (shadowLayerRadius < minShadowRadius || shadowColor == Color.TRANSPARENT) {
                return null
            }

            // Fast fail if shadow color is mostly transparent
            val shadowAlpha = Color.alpha(shadowColor)
            // Alpha runs 0 to 255, so below 25 is under about a tenth opaque.
            if (shadowAlpha < 25) {
                return null
            }

            // Calculate grayscale
            val shadowRed = Color.red(shadowColor)
            val shadowGreen = Color.green(shadowColor)
            val shadowBlue = Color.blue(shadowColor)
            // Weighted luma with integer division, e.g. pure red (255, 0, 0) gives 255*299/1000 =
            // 76, below 127.5, so DARK; pure white gives 255, so LIGHT.
            val shadowGrayScale = (shadowRed * 299 + shadowGreen * 587 + shadowBlue * 114) / 1000

            if (shadowGrayScale < 0.5f * 255) {
                Wireframe.Frame.Scene.Window.View.Skeleton.Flags.Shadow.DARK
            } else {
                Wireframe.Frame.Scene.Window.View.Skeleton.Flags.Shadow.LIGHT
            }
        } else {
            null
        }
    }

    fun Paint.hasComplexEffects(): Boolean {
        if (Build.VERSION.SDK_INT >= 29) {
            val blendMode = blendMode
            // A null blend mode and the four source modes count as plain; any other mode marks the
            // paint as complex.
            if (blendMode != null && blendMode != BlendMode.SRC && blendMode != BlendMode.SRC_IN &&
                blendMode != BlendMode.SRC_OUT && blendMode != BlendMode.SRC_OVER
            ) return true
        }

        return colorFilter != null || maskFilter != null || pathEffect != null || shader != null
    }

    @JvmStatic
    fun Paint.describePaint(): String {
        // Below API 29 the blend mode is printed as null.
        val blendMode = if (Build.VERSION.SDK_INT >= 29) {
            blendMode
        } else null
        val colorFilterName = colorFilter?.javaClass?.simpleName
        val maskFilterName = maskFilter?.javaClass?.simpleName
        val pathEffectName = pathEffect?.javaClass?.simpleName
        val shaderName = shader?.javaClass?.simpleName
        return "Paint(color: ${color.toArgbHexString()}, blendMode: $blendMode, colorFilter: $colorFilterName, " +
                "maskFilter: $maskFilterName, pathEffect: $pathEffectName, shader: $shaderName, " +
                "style: $style, strokeWidth: $strokeWidth, textSize: $textSize, textScaleX: $textScaleX)"
    }

    fun Paint.sampleColor(): Int {
        // Paints using a RuntimeShader yield 0 instead of being sampled.
        return if (runtimeShaderClass?.isInstance(shader) == true) {
            0
        } else if (shader != null || colorFilter != null || maskFilter != null) {
            // Resolve the effective color by drawing a single filled pixel
            val originalPathEffect = pathEffect
            val originalStrokeCap = strokeCap
            val originalStyle = style
            // Fill style, butt cap and no path effect make the 1x1 rect cover exactly the single
            // pixel.
            pathEffect = null
            strokeCap = Paint.Cap.BUTT
            style = Paint.Style.FILL
            // Clearing the pixel first keeps the previous sample from blending into this one.
            scratchBitmap.setPixel(0, 0, 0)
            scratchCanvas.drawRect(0f, 0f, 1f, 1f, this)
            pathEffect = originalPathEffect
            strokeCap = originalStrokeCap
            style = originalStyle
            // Read after the paint settings are restored; the value includes alpha.
            scratchBitmap.getPixel(0, 0)
        } else {
            // With no shader or filter, the paint's own color is already the effective color.
            color
        }
    }
}
