package io.fenteno.views.subscriptions.tv

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.View
import android.widget.TextView
import androidx.leanback.widget.VerticalGridView
import com.android.billingclient.api.PlayStandIn
import io.fenteno.FentenoTestSupport
import io.fenteno.FentenoTestSupport.Companion.await
import io.fenteno.FentenoTestSupport.Companion.until
import io.fenteno.R
import io.fenteno.ext.Fenteno
import io.fenteno.models.PLYPlan
import io.fenteno.views.subscriptions.PLYSubscriptionsController
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** On a TV, the subscriptions screen lists the user's subscription and its detail offers the plans and cancel. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "television")
class PLYSubscriptionsTvScreensTest {

    @Test
    fun listsTheSubscriptionAndOpensItsDetail() = FentenoTestSupport().use { support ->
        val uiModeManager = RuntimeEnvironment.getApplication().getSystemService(UiModeManager::class.java)
        // The qualifier only picks television resources, so the UiModeManager shadow is set as
        // well; code that asks the system service then also sees a TV.
        shadowOf(uiModeManager).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION)
        // An error gives null, and !! then fails the test before anything is bought.
        val plan = await<PLYPlan?> { done -> Fenteno.plan("premium_monthly", onSuccess = done, onError = { done(null) }) }!!
        FentenoTestSupport.pay()
        await<PLYPlan?> { done -> Fenteno.purchase(support.activity, plan, resultHandler = done, errorHandler = { done(null) }) }
        // With payment unset, any later launched flow ends as USER_CANCELED, so only the purchase
        // above stays held.
        PlayStandIn.payment = null

        val list = Robolectric.buildActivity(io.fenteno.fenteno_flutter.PLYSubscriptionsActivity::class.java).setup().get()
        val grid = list.findViewById<VerticalGridView>(R.id.recyclerView)
        assertTrue(until { grid.childCount == 2 })
        assertEquals("Premium", grid.getChildAt(1).findViewById<TextView>(R.id.subscriptionTitle).text.toString())
        assertEquals("Premium monthly", list.findViewById<TextView>(R.id.subscriptionDescription).text.toString())

        grid.getChildAt(1).performClick()
        // Builds the detail from the intent that the click started on the list activity.
        val detail = Robolectric.buildActivity(PLYSubscriptionsActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        val options = detail.findViewById<VerticalGridView>(R.id.verticalGridView)
        // Three rows: the two plans, then the cancel entry at index 2.
        assertTrue(until { options.childCount == 3 })
        assertEquals(listOf("Premium monthly", "Premium yearly"),
            (0..1).map { options.getChildAt(it).findViewById<TextView>(R.id.optionTitle).text.toString() })
        // The bought premium_monthly plan is the first option, so its check is shown.
        assertEquals(View.VISIBLE, options.getChildAt(0).findViewById<View>(R.id.optionCheck).visibility)
        assertEquals("Cancel subscription", (options.getChildAt(2) as TextView).text.toString())
    }

    @Test
    fun detailWithoutASelectedSubscriptionOpensAndSurvivesRecreation() = FentenoTestSupport().use {
        PLYSubscriptionsController.data = null
        val intent = PLYSubscriptionsActivity.newIntent(RuntimeEnvironment.getApplication(), 0)
        val detail = Robolectric.buildActivity(PLYSubscriptionsActivity::class.java, intent).setup()
        detail.recreate()
        FentenoTestSupport.idle()
        assertEquals(1, detail.get().supportFragmentManager.backStackEntryCount)
    }
}
