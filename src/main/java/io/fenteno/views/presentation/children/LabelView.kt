/*
 * Renders a label component as a styled PLYTextView whose text can carry plan tags, countdown tags
 * and per-range highlights. setup fills the text once and starts a one-second ticker; onDisplayed
 * restarts the ticker and onHidden and onDestroy cancel it. Each updateText pass picks the text,
 * replaces countdown tags and then plan tags, and builds a Spannable. It then adds whole-text
 * strike or underline spans, followed by highlight spans, before assigning the result to the view.
 * draw applies view-level colour, font, padding and gravity, and re-renders the text when the
 * component state changes.
 */
package io.fenteno.views.presentation.children

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.AbsoluteSizeSpan
import android.text.style.AlignmentSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StrikethroughSpan
import android.text.style.StyleSpan
import android.text.style.TypefaceSpan
import android.text.style.UnderlineSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import io.fenteno.common.CountdownHelper
import io.fenteno.common.FontHelper
import io.fenteno.common.PlanTagHelper
import io.fenteno.common.deviceType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPlan
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.presentation.PLYPresentationViewController
import io.fenteno.views.presentation.models.Highlight
import io.fenteno.views.presentation.models.HighlightRange
import io.fenteno.views.presentation.models.Label
import io.fenteno.views.presentation.views.PLYTextView
import java.util.Date
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class LabelView(override val context: Context, override val component: Label) : ChildView<Label>(context, component) {

    /**
     * Target date of the first countdown tag that resolved to a time; once set it is reused on
     * every tick instead of component.countdownDate.
     */
    private var countdownDate: Date? = null

    override val view: PLYTextView = PLYTextView(context)
    /**
     * Ticker that refreshes the text each second; it is null until the first start and is
     * cancelled when hidden or destroyed.
     */
    private var countdownJob: Job? = null

    /**
     * Styles each highlight that has a range, and makes the label clickable when any highlight has
     * an action.
     */
    private fun applyHighlights(
        label: Label,
        spannable: Spannable
    ) {
        label.highlights ?: return
        for (highlight in label.highlights!!) {
            val range = highlight.range
            if (range != null) {
                setClickableSpan(spannable, highlight, range)
                // Fully transparent, so tapping a clickable span shows no press highlight.
                view.highlightColor = Color.parseColor("#00FFFFFF")
                if (highlight.style().font != null) {
                    setHighlightFont(highlight.style().font!!, spannable, range)
                }
                if (highlight.style().color() != null) {
                    setSpan(
                        spannable,
                        ForegroundColorSpan(highlight.style().color().parseColor(Color.BLACK)),
                        range.start,
                        range.end
                    )
                }
                if (highlight.style().strike != null) {
                    setSpan(
                        spannable,
                        StrikethroughSpan(),
                        range.start,
                        range.end
                    )
                }
                if (highlight.style().underline != null) {
                    setSpan(
                        spannable,
                        UnderlineSpan(),
                        range.start,
                        range.end
                    )
                }
                // "right" maps to ALIGN_OPPOSITE, "center" to ALIGN_CENTER, and any other value to
                // ALIGN_NORMAL.
                if (highlight.style().alignment != null) {
                    setSpan(
                        spannable,
                        when (highlight.style().alignment) {
                            "right" ->
                                AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE)
                            "center" ->
                                AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
                            else -> {
                                AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL)
                            }
                        },
                        range.start,
                        range.end
                    )
                }
            }
            if (highlight.action != null) {
                // Without LinkMovementMethod the ClickableSpan added above would not receive taps.
                view.movementMethod = LinkMovementMethod.getInstance()

                if (context.deviceType == "TV") {
                    handleFocusForTv(label)
                    // On TV, a label with zero alpha or with focusable set to false cannot take
                    // focus even when it has an action.
                    componentView.isFocusable = (label.style().alpha != 0F) && label.focusable != false
                    componentView.isFocusableInTouchMode = (label.style().alpha != 0F) && label.focusable != false
                }
            }
        }
    }

    /**
     * The "left" and "right" alignments below map to absolute gravities, which is why the RTL lint
     * warning is suppressed.
     */
    @SuppressLint("RtlHardcoded")
    override fun draw() {
        super.draw()

        val style = component.style()

        // Resets colour and gravity in the normal state; the style colour and the alignment switch
        // below override these values.
        if (component.state == ComponentState.normal) {
            view.setTextColor(Color.BLACK)
            view.gravity = Gravity.CENTER
        }

        if (style.color() != null) {
            view.setTextColor(style.color().parseColor(Color.BLACK))
        }

        if (style.font != null) {
            if (style.font!!.size != null) {
                view.textSize = style.font!!.size!!.toFloat()
            }
        }
        // The named font loads inside a coroutine, so the typeface changes only after FontHelper
        // returns a non-null result.
        if (style.font?.name.isNullOrEmpty().not()) {
            launch {
                val tf = FontHelper.applyFont(style.font?.name!!, context)
                if (tf != null) {
                    view.typeface = tf
                    view.includeFontPadding = false
                }
            }
        }

        if (style.font != null) {
            if (style.font!!.weight != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    view.setTypeface(FontHelper.getTypeFace(style.font!!.weight!!, view))
                } else {
                    view.setTypeface(FontHelper.getTypeFaceBeforeAndroidP(style.font!!.weight!!, view))
                }
            }
        }

        // Padding falls back to the default style and is applied equally on all four sides only
        // when greater than zero. For example, 8 becomes 8.px() rounded to whole pixels.
        if ((style.padding ?: component.defaultStyle().padding).let { it != null && it > 0F }) {
            view.setPaddingRelative(
                (style.padding ?: component.defaultStyle().padding)!!.px().roundToInt(),
                (style.padding ?: component.defaultStyle().padding)!!.px().roundToInt(),
                (style.padding ?: component.defaultStyle().padding)!!.px().roundToInt(),
                (style.padding ?: component.defaultStyle().padding)!!.px().roundToInt()
            )
        }

        // A null or unknown alignment centres the text both ways; every other case centres it
        // vertically only.
        view.gravity = when (style.alignment ?: component.defaultStyle().alignment) {
            "start", "natural" -> Gravity.START or Gravity.CENTER_VERTICAL
            "left" -> Gravity.LEFT or Gravity.CENTER_VERTICAL
            "right" -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
            "center" -> Gravity.CENTER
            "end", "unnatural" -> Gravity.END or Gravity.CENTER_VERTICAL
            else -> Gravity.CENTER
        }
        // The text is re-rendered only on a real state change after a previous draw, not on the
        // first draw.
        if (previousState != null && previousState != component.state) {
            updateText()
        }
    }

    /**
     * Does nothing if the label has no countdown or a ticker is already running, so repeated
     * display events never start a second loop.
     */
    private fun startCountdown() {
        if (!component.hasCountdown()) return

        if (countdownJob?.isActive == true) return

        countdownJob = launch(context = Dispatchers.Default) {
            if (!isActive) return@launch

            // The first refresh waits one second because setup has already rendered the text.
            delay(1000)

            while (true) {
                // Text and spans are changed on the main thread, while the waiting runs on
                // Dispatchers.Default.
                withContext(context = Dispatchers.Main) {
                    updateText()
                }
                // The loop ends only through cancellation from onHidden or onDestroy.
                if (!isActive) return@launch
                delay(1000)
            }
        }
    }

    override fun onHidden() {
        super.onHidden()
        countdownJob?.cancel()
    }

    override fun onDisplayed() {
        super.onDisplayed()
        startCountdown()
    }

    override fun onDestroy() {
        super.onDestroy()
        countdownJob?.cancel()
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        updateText(true)
        startCountdown()
    }

    /**
     * Returns the launched Job so callers can wait for the render; setup is true only for the
     * first render from setup.
     */
    fun updateText(
        setup: Boolean = false
    ): Job {
        return launch {
            val plan = component.plan()
            val offer = component.offer()

            plan?.let {
                addPlanToEvents(it, offer?.vendorId)
            }

            // The intro text is used only when it is not blank and the plan has an intro offer for
            // the current store offer id. Otherwise text is used, and null becomes an empty
            // string.
            val text = (
                if (!component.introText.isNullOrBlank() && plan != null && plan.hasIntroOffer(
                        offer?.storeOfferId
                    )
                ) {
                    component.introText
                } else {
                    component.text
                }
                ).orEmpty()

            val spannable = computeText(text, plan, offer?.storeOfferId)

            // Component-level strike and underline cover the whole text, using setSpan's default
            // range.
            if (component.style().strike != null) {
                setSpan(
                    spannable,
                    StrikethroughSpan()
                )
            }
            if (component.style().underline != null) {
                setSpan(
                    spannable,
                    UnderlineSpan()
                )
            }
            applyHighlights(component, spannable)
            view.text = spannable
            view.isSingleLine = false

            // On the first render, the controller is told that the label for the presentation's
            // default plan is showing.
            if (setup) {
                val defaultPlanVendorId =
                    PLYPresentationViewController.current?.presentation?.defaultPlanVendorId
                if (defaultPlanVendorId != null && defaultPlanVendorId == plan?.vendorId) {
                    PLYPresentationViewController.onDefaultPlanLabelDisplayed()
                }
            }
        }
    }

    /**
     * Countdown tags are replaced before plan tags; the result is wrapped in a
     * SpannableStringBuilder so spans can be attached.
     */
    private suspend fun computeText(text: String, plan: PLYPlan?, storeOfferId: String?): Spannable {
        val timerAppliedText = withCountdown(text)
        val filledText = fillProductInfo(timerAppliedText, plan, storeOfferId)
        val resultText = SpannableStringBuilder()
        resultText.append(filledText)
        return resultText
    }

    /**
     * Runs the text through each countdown tag in turn, with each pass using the output of the
     * previous one.
     */
    private fun withCountdown(text: String): String {
        var result = text
        for (tag in CountdownHelper.CountdownTag.values()) {
            val (tagReplacedValue, time) = CountdownHelper.parse(tag, countdownDate ?: component.countdownDate, result)
            result = tagReplacedValue
            // Only the first non-null time is kept, so later ticks count down to the same date.
            if(countdownDate == null) {
                countdownDate = time
            }
        }
        return result
    }

    /**
     * A null text yields an empty string, and so does a null result from PlanTagHelper.
     */
    private suspend fun fillProductInfo(text: String?, plan: PLYPlan?, storeOfferId: String?): String {
        return text?.let {
            PlanTagHelper.parse(text, plan, storeOfferId)
        } ?: ""
    }

    /**
     * Highlight fonts apply to the range only and do not load named typefaces.
     */
    private fun setHighlightFont(font: io.fenteno.views.presentation.models.Font, spannable: Spannable, range: HighlightRange) {
        if (font.size != null) {
            // The size is interpreted in dp, and Float.toInt drops any fractional part.
            setSpan(spannable, AbsoluteSizeSpan(font.size!!.toFloat().toInt(), true), range.start, range.end)
        }
        if (font.weight != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                setSpan(
                    spannable,
                    TypefaceSpan(FontHelper.getTypeFace(font.weight!!, view)),
                    range.start,
                    range.end
                )
            } else {
                // Before Android P only "bold" and "italic" weights have an effect; any other
                // weight is ignored.
                when (font.weight) {
                    "bold" -> {
                        setSpan(
                            spannable,
                            StyleSpan(Typeface.BOLD),
                            range.start,
                            range.end
                        )
                    }
                    "italic" -> {
                        setSpan(
                            spannable,
                            StyleSpan(Typeface.ITALIC),
                            range.start,
                            range.end
                        )
                    }
                    else -> null
                }
            }
        }
    }

    /**
     * Every highlight with a range gets this span, but tapping it does something only when the
     * highlight has an action.
     */
    private fun setClickableSpan(spannable: Spannable, highlight: Highlight, range: HighlightRange) {
        setSpan(spannable, object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (highlight.action != null)
                    launch {
                        startAction(highlight.action)
                    }
            }
            // Clears the default link colour, background and underline, so the range keeps only
            // the colour and decoration set by the highlight.
            override fun updateDrawState(ds: TextPaint) {
                ds.linkColor = Color.parseColor("#00FFFFFF")
                ds.bgColor = Color.parseColor("#00FFFFFF")
                ds.isUnderlineText = false
            }
        }, range.start, range.end)
    }

    /**
     * By default the span covers the whole text and is inclusive at the start and exclusive at the
     * end.
     */
    private fun setSpan(textToSpan: Spannable, span: Any, from: Int = 0, to: Int = textToSpan.length) {
        try {
            textToSpan.setSpan(span, from, to, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        } catch (e: IndexOutOfBoundsException) {
            // If only the end is out of bounds, the span is clipped to the text. For example, on a
            // 10-character text, range 4..15 becomes 4..10. A bad start is logged and the span is
            // skipped.
            if (from in 0..textToSpan.length) {
                textToSpan.setSpan(span, from, textToSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                PLYLogger.d("Unable to apply ${span.javaClass.simpleName} in range $from to $to so we apply until end of text", e)
            } else {
                PLYLogger.e("Unable to apply ${span.javaClass.simpleName}", e)
            }
        } catch (e: Throwable) {
            PLYLogger.e("Unable to apply ${span.javaClass.simpleName}", e)
        }
    }

    /**
     * Registers the plan, with its offer vendor id if any, with PLYEvent on each text render.
     */
    private fun addPlanToEvents(
        plan: PLYPlan,
        offerVendorId: String?
    ) {
        PLYEvent.addPlan(plan, offerVendorId)
    }
}
