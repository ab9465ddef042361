/*
 * Shows the subscriptions fragment returned by Fenteno in a container, and finishes the activity
 * if there is no fragment or once the back stack empties.
 */
package io.fenteno.fenteno_flutter

import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import io.fenteno.ext.Fenteno

class PLYSubscriptionsActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ply_subscriptions_activity)

        val fragment = Fenteno.subscriptionsFragment()
        if (fragment == null) {
            supportFinishAfterTransition()
        } else {

            // Skipped on recreation because the fragment manager restores the fragment it already
            // holds, and adding it again would stack a duplicate.
            if (savedInstanceState == null) {
                supportFragmentManager.beginTransaction()
                    .addToBackStack(null)
                    .replace(R.id.container, fragment, "SubscriptionsFragment")
                    .commit()
            }

            // Additional call when back fragment has been removed
            supportFragmentManager.addOnBackStackChangedListener {
                // The fragment was added to the back stack, so popping it with Back brings the
                // count to 0, and the activity closes instead of showing an empty container.
                if (supportFragmentManager.backStackEntryCount == 0) {
                    supportFinishAfterTransition()
                }
            }
        }
    }
}
