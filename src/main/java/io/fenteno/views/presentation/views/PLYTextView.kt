package io.fenteno.views.presentation.views

import android.content.Context
import androidx.appcompat.widget.AppCompatTextView

/**
 * The text of a label component.
 */
class PLYTextView(context: Context) : AppCompatTextView(context)
