package io.fenteno.views.presentation.views

import android.os.SystemClock
import android.view.View

/**
 * Passes a click on only when debounceTime milliseconds have gone by since the last one passed.
 */
class DebouncedOnClickListener(
    private val debounceTime: Long,
    private val action: (View) -> Unit
) : View.OnClickListener {
    private var lastClickTime = 0L

    override fun onClick(view: View) {
        val now = SystemClock.elapsedRealtime()
        if (lastClickTime != 0L && now - lastClickTime < debounceTime) return
        lastClickTime = now
        action(view)
    }
}
