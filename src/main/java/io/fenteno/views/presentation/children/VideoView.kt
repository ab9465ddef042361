/*
 * Plays a video for a Video component. The view comes from Fenteno.playerView when that is set,
 * else from PLYPlayerView when that class can be loaded, else it is an empty View. Lifecycle hooks
 * drive any view that implements PLYPlayerInterface: setup passes the URL with the content mode,
 * mute and repeat flags, display plays after a short delay, hiding pauses and destruction
 * releases.
 */
package io.fenteno.views.presentation.children

import android.content.Context
import android.view.View
import android.view.ViewGroup
import io.fenteno.ext.PLYLogger
import io.fenteno.ext.Fenteno
import io.fenteno.player.PLYPlayerView
import io.fenteno.views.presentation.interfaces.PLYPlayerInterface
import io.fenteno.views.presentation.models.Video
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class VideoView(override val context: Context, override val component: Video) : ChildView<Video>(context, component) {

    override val view = if (hasProvidedPlayer()) getClientPlayerView() else if (hasPlayerModule()) getPLYPlayerView() else View(context)

    private fun getClientPlayerView(): View {
        // A String is taken as a class name and built through reflection with a Context
        // constructor, and a View is used as given. Any other type, or a reflective build that
        // throws, gives an empty View.
        return when(val view = Fenteno.playerView) {
            is String -> {
                try {
                    Class.forName(view).getDeclaredConstructor(Context::class.java).newInstance(context) as View
                } catch (e: Exception) {
                    PLYLogger.e("Unable to create instance of player view", e)
                    View(context)
                }
            }
            is View -> view
            else -> View(context)
        }
    }

    private fun getPLYPlayerView(): View {
        return try {
            PLYPlayerView.ZERO
            PLYPlayerView::class.java
                .getDeclaredConstructor(Context::class.java)
                .newInstance(context) as View
        } catch (e: Exception) {
            PLYLogger.e("Unable to create instance of PLYPlayerView", e)
            View(context)
        }
    }

    /**
     * Returns true once PLYPlayerView.ZERO can be read; an exception or a missing class during
     * that access gives false.
     */
    private fun hasPlayerModule(): Boolean {
        // NoClassDefFoundError is an Error, not an Exception, so it needs its own catch to turn a
        // missing player class into false.
        return try {
            PLYPlayerView.ZERO
            true
        } catch (e: Exception) {
            false
        } catch (e: NoClassDefFoundError) {
            false
        }
    }

    private fun hasProvidedPlayer(): Boolean {
        return Fenteno.playerView != null
    }

    override fun onDestroy() {
        super.onDestroy()
        if (view is PLYPlayerInterface) {
            (view as PLYPlayerInterface).release()
        }
    }

    override fun onDisplayed() {
        super.onDisplayed()
        if (view is PLYPlayerInterface) {
            launch {
                delay(100)
                (view as PLYPlayerInterface).play()
            }
        }
    }

    override fun onHidden() {
        super.onHidden()
        if (view is PLYPlayerInterface) {
            (view as PLYPlayerInterface).pause()
        }
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)

        val videoUrl = component.videoUrl()
        // Without a URL, or with a view that doesn't implement the interface, the player is left
        // unconfigured.
        if (view is PLYPlayerInterface && videoUrl != null) {
            (view as PLYPlayerInterface).setup(videoUrl, component.contentMode, component.isMuted, component.repeat)
        }
    }
}
