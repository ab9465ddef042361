package io.fenteno.views.presentation

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.fenteno.FentenoTestSupport
import io.fenteno.FentenoTestSupport.Companion.until
import io.fenteno.R
import io.fenteno.views.PLYActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** PLYActivity opens the presentation the API replacement holds for the placement "onboarding". */
@RunWith(RobolectricTestRunner::class)
class PLYActivityPresentationTest {

    /**
     * Collects every TextView under a view, depth first, so the test can use both their texts and
     * the views themselves.
     */
    private fun texts(view: View): List<TextView> = when (view) {
        is TextView -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun showsThePlacementsPresentationAndAnUnpaidPurchaseEndsNotCompleted() = FentenoTestSupport().use { support ->
        val intent = PLYActivity.newIntent(RuntimeEnvironment.getApplication(), PLYActivity.Properties(placementId = "onboarding"))
        val controller = Robolectric.buildActivity(PLYActivity::class.java, intent).setup()
        val activity = controller.get()

        assertTrue("the presentation's content is shown in place of the spinner",
            until { activity.findViewById<View>(R.id.content).visibility == View.VISIBLE })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.contentLoadingProgress).visibility)
        val labels = texts(activity.findViewById(R.id.content))
        val shown = labels.map { it.text.toString() }
        assertTrue(shown.toString(), "Go premium" in shown && "Restore" in shown)
        assertTrue(shown.toString(), shown.any { it.contains("€4.99") } && shown.any { it.contains("€39.99") })

        // The monthly price label purchases premium_monthly: the billing stand-in answers unpaid.
        var clickable: View = labels.first { it.text.contains("€4.99") }
        // A price label need not be clickable itself, so the walk climbs parents until one has a
        // click listener or the parent is not a View.
        while (!clickable.hasOnClickListeners() && clickable.parent is View) clickable = clickable.parent as View
        clickable.performClick()
        // The condition never holds, so this runs the looper for the full 2 s and lets the
        // purchase flow finish.
        until(2_000) { false }

        assertTrue(support.requests("/playstore/purchases").isEmpty())
        // No purchase completed, so no result was kept.
        assertEquals(null, PLYPresentationViewController.purchaseResult)
        assertFalse(activity.isFinishing)
        controller.pause().stop().destroy()
        // Without this Unit, the use block would return the destroyed controller. JUnit 4 runs
        // only test methods that return void.
        Unit
    }
}
