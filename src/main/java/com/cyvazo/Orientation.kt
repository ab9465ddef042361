package com.cyvazo

/**
 * The screen's orientation, from a rotation in degrees (0 and 180 portrait, 90 and 270 landscape).
 */
enum class Orientation(val rotation: Int) {
    PORTRAIT(0),
    LANDSCAPE(90);

    companion object {
        fun fromDegrees(degrees: Int): Orientation {
            val normalized = ((degrees % 360) + 360) % 360
            return if (normalized in 45 until 135 || normalized in 225 until 315) LANDSCAPE else PORTRAIT
        }

        fun fromRotation(rotation: Int): Orientation = fromDegrees(rotation)
    }
}
