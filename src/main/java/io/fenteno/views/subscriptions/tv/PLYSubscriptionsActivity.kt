/*
 * Hosts the TV subscription screens. The "type" extra selects the fragment: 0 or a missing extra
 * shows the detail screen, and any other value shows the cancellation survey. On first creation
 * the fragment is added to the back stack, and the activity finishes once that stack becomes
 * empty.
 */
package io.fenteno.views.subscriptions.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.fenteno.R

class PLYSubscriptionsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.ply_activity_subscriptions)

        val extras = intent?.extras
        // The fragment is built even when state is being restored, but it is only committed on
        // first creation.
        val fragment: Fragment = when (extras?.getInt("type") ?: 0) {
            0 -> PLYSubscriptionDetailTvFragment()
            else -> {
                PLYSubscriptionCancellationTvFragment()
            }
        }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .addToBackStack(null)
                .replace(R.id.fragmentContainer, fragment, "SubscriptionsFragment").commit()
        }

        // Because the first fragment sits on the back stack, popping it leaves zero entries and
        // ends the activity.
        supportFragmentManager.addOnBackStackChangedListener {
            if ( supportFragmentManager.backStackEntryCount == 0 ) {
                supportFinishAfterTransition()
            }
        }
    }

    companion object {
        /**
         * Pass type 0 for details, or any other value for the cancellation survey.
         */
        fun newIntent(context: Context, type: Int): Intent {
            val intent = Intent(context, PLYSubscriptionsActivity::class.java)
            intent.putExtra("type", type)
            // Add data parcelable
            intent.putExtra("data", intent.data)
            return intent
        }
    }
}
