package io.fenteno.views.subscriptions

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.PlayStandIn
import io.fenteno.FentenoTestSupport
import io.fenteno.FentenoTestSupport.Companion.await
import io.fenteno.FentenoTestSupport.Companion.until
import io.fenteno.R
import io.fenteno.ext.Fenteno
import io.fenteno.fenteno_flutter.PLYSubscriptionsActivity
import io.fenteno.models.PLYPlan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The user bought premium_monthly (the billing stand-in set paid for it), so the API replacement
 * holds it; the subscriptions screen (the Flutter join's PLYSubscriptionsActivity) lists it, opens
 * its detail, then the cancellation survey.
 */
@RunWith(RobolectricTestRunner::class)
class PLYSubscriptionsScreensTest {

    private lateinit var support: FentenoTestSupport
    private lateinit var controller: ActivityController<PLYSubscriptionsActivity>
    private lateinit var activity: FragmentActivity

    @Before
    fun setUp() {
        support = FentenoTestSupport()
        // The plan is fetched before pay, which only affects billing flows launched afterwards.
        val plan = await<PLYPlan?> { done -> Fenteno.plan("premium_monthly", onSuccess = done, onError = { done(null) }) }!!
        FentenoTestSupport.pay()
        await<PLYPlan?> { done -> Fenteno.purchase(support.activity, plan, resultHandler = done, errorHandler = { done(null) }) }
        // Unpaid again, so no flow launched from the screens buys anything.
        PlayStandIn.payment = null
        controller = Robolectric.buildActivity(PLYSubscriptionsActivity::class.java).setup()
        activity = controller.get()
        // Two children means the section header plus the one subscription row. The result of until
        // is not checked, so a slow load shows up as failures inside the tests.
        until { list().childCount == 2 }
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
        support.close()
    }

    private fun list() = activity.findViewById<RecyclerView>(R.id.recyclerView)

    /**
     * True once the fragment with that tag exists and has a view, within until's 10 s.
     */
    private fun shown(tag: String) = until { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }

    /**
     * !! and requireView fail the test if the fragment or its view is absent.
     */
    private fun fragmentView(tag: String): View = activity.supportFragmentManager.findFragmentByTag(tag)!!.requireView()

    @Test
    fun listsTheSubscriptionsTheServerHoldsForTheUser() {
        // Child 0 is the section header, and child 1 is the purchased subscription.
        assertEquals("Active subscriptions", (list().getChildAt(0) as TextView).text.toString())
        val row = list().getChildAt(1)
        assertEquals("Premium", row.findViewById<TextView>(R.id.subscriptionTitle).text.toString())
        assertEquals("Premium monthly", row.findViewById<TextView>(R.id.subscriptionDescription).text.toString())
        // The date depends on when the purchase was made, so only the prefix is checked.
        assertTrue(row.findViewById<TextView>(R.id.subscriptionRenewDate).text.startsWith("Renews on "))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyLabel).visibility)
    }

    @Test
    fun detailShowsThePlansWithTheCurrentOneChecked() {
        list().getChildAt(1).performClick()
        assertTrue(shown("Detail"))

        val options = fragmentView("Detail").findViewById<ViewGroup>(R.id.layoutOptions)
        val rows = (0 until options.childCount).map { options.getChildAt(it) }
        // Both plans of the product are offered, monthly first.
        assertEquals(listOf("Premium monthly", "Premium yearly"), rows.map { it.findViewById<TextView>(R.id.optionTitle).text.toString() })
        assertEquals(listOf("€4.99 / month", "€39.99 / year"), rows.map { it.findViewById<TextView>(R.id.optionPrice).text.toString() })
        // Only the plan the user holds, the monthly one, shows its check mark.
        assertEquals(listOf(View.VISIBLE, View.GONE), rows.map { it.findViewById<View>(R.id.optionCheck).visibility })
    }

    @Test
    fun cancellationSurveyReasonOpensTheStoreSubscriptionsPage() {
        list().getChildAt(1).performClick()
        assertTrue(shown("Detail"))
        fragmentView("Detail").findViewById<View>(R.id.buttonCancelSubscription).performClick()
        assertTrue(shown("Cancellation"))

        val reason = fragmentView("Cancellation").findViewById<TextView>(R.id.reason1)
        assertEquals("It is too expensive", reason.text.toString())
        // Picking a reason starts an ACTION_VIEW activity on the store's subscriptions page, which
        // the shadow activity records as the next started activity.
        reason.performClick()

        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("https://play.google.com/store/account/subscriptions", opened.dataString)
    }
}
