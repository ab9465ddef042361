/*
 * Rescales the positions of a session record's events to the record's app size and attaches the
 * record's viewport. normalize builds one ScreenRatio per record and passes every item of the
 * seven event lists through normalizeItem. Each item is checked separately as a Tracker and as a
 * ViewportAwareEvent, and items that are neither stay unchanged.
 */
package com.cyvazo

import com.cyvazo.android.analytic.automatic.model.NavigationEvent

internal class RecordNormalizer {

    fun normalize(record: SessionRecord) {
        // The ratios are computed once here and shared by all event lists, since they depend only
        // on the record's sizes and starting orientation.
        with(ScreenRatio(record)) {
            for (objectToNormalize in record.touchEvents) {
                normalizeItem(record, this, objectToNormalize)
            }

            for (objectToNormalize in record.selectorEvents) {
                normalizeItem(record, this, objectToNormalize)
            }

            for (objectToNormalize: NavigationEvent in record.navigationEvents) {
                normalizeItem(record, this, objectToNormalize)
            }

            for (objectToNormalize in record.keyboardEvents) {
                normalizeItem(record, this, objectToNormalize)
            }

            for (objectToNormalize in record.focusEvents) {
                normalizeItem(record, this, objectToNormalize)
            }

            for (objectToNormalize in record.clickEvents) {
                normalizeItem(record, this, objectToNormalize)
            }

            for (objectToNormalize in record.rageClickEvents) {
                normalizeItem(record, this, objectToNormalize)
            }
        }
    }

    private fun <T> normalizeItem(record: SessionRecord, screenRatio: ScreenRatio, objectToNormalize: T) {
        if (objectToNormalize is Tracker) {
            // The orientation at the event's own timestamp picks the scale pair, so events after a
            // rotation get the swapped ratios.
            val orientation = record.orientationAt(objectToNormalize.timestamp)
            objectToNormalize.setPosition(
                screenRatio.getScaleX(orientation),
                screenRatio.getScaleY(orientation)
            )
        }

        // Checked independently, so an item that is both a Tracker and viewport-aware gets both
        // updates.
        if (objectToNormalize is ViewportAwareEvent) {
            objectToNormalize.setViewport(record.viewport)
        }
    }

    private class ScreenRatio(record: SessionRecord) {

        /**
         * One slot per orientation, indexed by ordinal; for a record orientation other than
         * PORTRAIT or LANDSCAPE both arrays stay at 0.0.
         */
        private val scaleX = DoubleArray(2)
        private val scaleY = DoubleArray(2)

        init {

            val vorientation = record.orientation
            val width = record.width
            val height = record.height
            val appWidth = record.appWidth
            val appHeight = record.appHeight

            // Example for PORTRAIT with width 1080, height 1920, appWidth 540, appHeight 1440:
            // portrait scales are 0.5 and 0.75, landscape scales are swapped to 0.75 and 0.5.
            when (vorientation) {
                Orientation.PORTRAIT -> {
                    scaleX[Orientation.PORTRAIT.ordinal] = appWidth / width.toDouble()
                    scaleY[Orientation.PORTRAIT.ordinal] = appHeight / height.toDouble()

                    scaleX[Orientation.LANDSCAPE.ordinal] = appHeight / height.toDouble()
                    scaleY[Orientation.LANDSCAPE.ordinal] = appWidth / width.toDouble()
                }
                Orientation.LANDSCAPE -> {
                    scaleX[Orientation.PORTRAIT.ordinal] = appHeight / width.toDouble()
                    scaleY[Orientation.PORTRAIT.ordinal] = appWidth / height.toDouble()

                    scaleX[Orientation.LANDSCAPE.ordinal] = appWidth / height.toDouble()
                    scaleY[Orientation.LANDSCAPE.ordinal] = appHeight / width.toDouble()
                }
                else -> {}
            }
        }

        fun getScaleX(orientation: Orientation): Double {
            return scaleX[orientation.ordinal]
        }

        fun getScaleY(orientation: Orientation): Double {
            return scaleY[orientation.ordinal]
        }
    }
}
