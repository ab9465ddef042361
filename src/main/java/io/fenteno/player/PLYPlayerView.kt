/*
 * Video view that wraps one ExoPlayer, built at construction with its own bandwidth meter. setup
 * loads the URL with playback paused, attaches the player to the view, and applies volume, looping
 * and resize mode while suppressing the playback controls. onMeasure clamps the offered size to
 * the bounds set by setParams, ignoring any bound of zero, so setParams has to run before layout
 * to take effect. release frees the player, and nothing here builds a new one afterwards.
 */
package io.fenteno.player

import android.content.Context
import android.net.Uri
import android.view.View
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player.REPEAT_MODE_ALL
import com.google.android.exoplayer2.Player.REPEAT_MODE_OFF
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerView
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter
import io.fenteno.views.presentation.interfaces.PLYPlayerInterface

class PLYPlayerView(context: Context) : PlayerView(context), PLYPlayerInterface {

    companion object {
        const val ZERO = 0
    }

    private var componentMinWidth = ZERO
    private var componentMaxWidth = ZERO
    private var componentMinHeight = ZERO
    private var componentMaxHeight = ZERO

    var bandwidthMeter = DefaultBandwidthMeter.Builder(context).build()

    private var exoPlayer: ExoPlayer = SimpleExoPlayer.Builder(context)
        .setBandwidthMeter(bandwidthMeter)
        .build()

    /**
     * Any time the controller becomes visible it is hidden again at once, backing up useController
     * = false in setup.
     */
    private val controllerVisibilityListener = PlayerControlView.VisibilityListener { visibility ->
        if (visibility == View.VISIBLE) {
            hideController()
        }
    }

    override fun onDetachedFromWindow() {
        // Clears the listener that setup installs when the view leaves the window; only another
        // setup call sets it again.
        setControllerVisibilityListener(null as PlayerControlView.VisibilityListener?)
        super.onDetachedFromWindow()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        var newWidthMeasureSpec = widthMeasureSpec
        var newHeightMeasureSpec = heightMeasureSpec

        // A max width can only lower the size: with 800 offered and a max of 600, the spec becomes
        // 600 in the same mode.
        if (componentMaxWidth > ZERO && componentMaxWidth < MeasureSpec.getSize(widthMeasureSpec))
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                componentMaxWidth,
                MeasureSpec.getMode(widthMeasureSpec)
            )
        // The min is compared with the already clamped width, so the min wins if it exceeds the
        // max: min 700, max 600, offered 800 gives 700.
        if (componentMinWidth > ZERO && componentMinWidth > MeasureSpec.getSize(
                newWidthMeasureSpec
            )
        )
            newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                componentMinWidth,
                MeasureSpec.getMode(widthMeasureSpec)
            )
        // Height follows the same max-then-min order as width.
        if (componentMaxHeight > ZERO && componentMaxHeight < MeasureSpec.getSize(heightMeasureSpec))
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                componentMaxHeight,
                MeasureSpec.getMode(heightMeasureSpec)
            )
        if (componentMinHeight > ZERO && componentMinHeight > MeasureSpec.getSize(
                newHeightMeasureSpec
            )
        )
            newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                componentMinHeight,
                MeasureSpec.getMode(heightMeasureSpec)
            )

        super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec)
    }

    override fun pause() {
        exoPlayer.pause()
    }

    override fun play() {
        exoPlayer.play()
    }

    override fun release() {
        exoPlayer.release()
    }

    fun setParams(minWidth: Int, maxWidth: Int, minHeight: Int, maxHeight: Int) {
        componentMinWidth = minWidth
        componentMaxWidth = maxWidth
        componentMinHeight = minHeight
        componentMaxHeight = maxHeight
    }

    override fun setup(url: String, contentMode: String, muted: Boolean, loop: Boolean) {
        // Passes the current bounds back to setParams, leaving them unchanged.
        setParams(componentMinWidth, componentMaxWidth, componentMinHeight, componentMaxHeight)

        val mediaItem = MediaItem.fromUri(Uri.parse(url))
        exoPlayer.setMediaItem(mediaItem)
        // The player is prepared but not started, so playback waits for play().
        exoPlayer.playWhenReady = false

        exoPlayer.prepare()

        // Unknown modes fall back to zoom, which fills the view and crops, the same as fill.
        resizeMode = when (contentMode) {
            "fill" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            else -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        }

        player = exoPlayer
        controllerAutoShow = false
        if (muted) exoPlayer.volume = 0f else exoPlayer.volume = 1F

        exoPlayer.repeatMode = if (loop) REPEAT_MODE_ALL else REPEAT_MODE_OFF

        hideController()
        useController = false
        controllerAutoShow = false
        // A 1 ms timeout hides the controller almost immediately if it does appear.
        controllerShowTimeoutMs = 1
        setControllerVisibilityListener(controllerVisibilityListener)
    }
}
