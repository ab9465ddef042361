package io.fenteno.views.presentation.views

import android.content.Context
import android.view.View

/**
 * The line of a separator component; its size and colour are set by SeparatorView.
 */
class PLYSeparator(context: Context) : View(context)
