/*
 * Inflates the TV link layout detached from any parent and pulls out the QR code image and the
 * title and URL texts for a screen to fill in.
 */
package io.fenteno.databinding

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import io.fenteno.R

/**
 * View binding of res/layout/ply_activity_tv_link.xml (written by hand: the view binding
 * generator is not part of this build).
 */
class PlyActivityTvLinkBinding private constructor(
    val root: LinearLayout,
    val qrCode: ImageView,
    val title: TextView,
    val url: TextView
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): PlyActivityTvLinkBinding {
            val root = inflater.inflate(R.layout.ply_activity_tv_link, null, false) as LinearLayout
            // Each !! makes a missing id fail here at inflate with NullPointerException instead of
            // later, when the field is first used.
            return PlyActivityTvLinkBinding(
                root,
                root.findViewById<ImageView>(R.id.qrCode)!!,
                root.findViewById<TextView>(R.id.title)!!,
                root.findViewById<TextView>(R.id.url)!!
            )
        }
    }
}
