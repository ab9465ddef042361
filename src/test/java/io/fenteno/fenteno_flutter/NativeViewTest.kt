/*
 * Builds the app's MainActivity and asks its Flutter engine's platform view registry for a view of
 * the plugin's type, with the parameters Dart would send. It then checks that the view wraps a
 * PLYPresentationView showing the named presentation's price.
 */
package io.fenteno.fenteno_flutter

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.app.MainActivity
import io.fenteno.FentenoTestSupport
import io.fenteno.FentenoTestSupport.Companion.until
import io.fenteno.views.presentation.PLYPresentationView
import io.flutter.plugin.common.StandardMessageCodec
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Dart's platform view, created through the registrant's plugin, shows the presentation it names. */
@RunWith(RobolectricTestRunner::class)
class NativeViewTest {

    /**
     * Collects the text of every TextView under a view, depth first; other leaf views add nothing.
     */
    private fun texts(view: View): List<String> = when (view) {
        is TextView -> listOf(view.text.toString())
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsThePresentationThatItsParamsName() = FentenoTestSupport().use {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Encoded with StandardMessageCodec, the codec Flutter uses for these creation parameters.
        // The 7 passed below is the view id.
        val params = StandardMessageCodec.INSTANCE.encodeMessage(mapOf("presentationId" to "main_paywall"))
        val view = activity.flutterEngine.platformViewRegistry
            .createView(activity, FentenoFlutterPlugin.VIEW_TYPE, 7, params).view as ViewGroup
        activity.setContentView(view)

        assertTrue(view.getChildAt(0) is PLYPresentationView)
        // The price appears only after the presentation loads, so the texts are polled. The
        // failure message lists the texts that were seen.
        assertTrue(texts(view).toString(), until { texts(view).any { it.contains("€4.99") } })
    }
}
