/*
 * Turns raw degree readings from the device's orientation sensor into Orientation values for
 * subclasses.
 */
package com.cyvazo

import android.content.Context
import android.view.OrientationEventListener

internal abstract class OrientationListener(
    context: Context
) : OrientationEventListener(context) {

    abstract fun onRotationChanged(orientation: Orientation)

    override fun onOrientationChanged(orientationInDegrees: Int) {
        // Negative readings mean the angle is unknown, so subclasses only ever receive real
        // angles.
        if (orientationInDegrees < 0) return
        onRotationChanged(Orientation.fromDegrees(orientationInDegrees))
    }
}
