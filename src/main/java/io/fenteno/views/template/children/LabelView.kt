/*
 * Renders a template label as a styled text view whose text can hold plan tags, countdown tags and
 * clickable highlight ranges. draw() applies colour, font, padding and alignment to the view, and
 * re-renders the text only when the component state has changed since the last draw. updateText()
 * picks the label's text, resolves its tags through computeText(), spans strike and underline over
 * the whole text, overlays each highlight and sets the result on the view. A coroutine job re-runs
 * updateText() every second while a countdown date is set; it starts on setup and display and is
 * cancelled on hide and destroy.
 */
package io.fenteno.views.template.children

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.text.Layout
import android.text.Spannable
import android.text.SpannableString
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
import io.fenteno.common.getDeviceType
import io.fenteno.ext.ComponentState
import io.fenteno.ext.PLYEvent
import io.fenteno.ext.PLYLogger
import io.fenteno.models.PLYPlan
import io.fenteno.views.parseColor
import io.fenteno.views.px
import io.fenteno.views.template.models.Font
import io.fenteno.views.template.models.Highlight
import io.fenteno.views.template.models.HighlightRange
import io.fenteno.views.template.models.Label
import io.fenteno.views.template.views.PLYTextView
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Binds a Label component to a PLYTextView; the coroutine launches assume ChildView supplies a
 * coroutine scope.
 */
class LabelView(
    override val context: Context,
    override val component: Label
) : ChildView<Label>(context, component)  {

    /**
     * Holds the single per-second refresh loop, or null before the first start; a cancelled job is
     * replaced on the next start.
     */
    private var countdownJob: Job? = null
    override val view: PLYTextView = PLYTextView(context)

    /**
     * The hardcoded LEFT and RIGHT gravities below are the reason for the RTL lint suppression.
     */
    @SuppressLint("RtlHardcoded")
    override fun draw() {
        super.draw()

        // default values
        view.apply {
            val style = component.style()

            // Black text and centred gravity are only defaults for the normal state; the style
            // colour and alignment below override them.
            if (component.state == ComponentState.normal) {
                setTextColor(Color.BLACK)
                gravity = Gravity.CENTER
            }

            style.color?.let {
                setTextColor(parseColor(it, Color.BLACK))
            }

            style.font?.let { response ->

                response.size?.let { textSize = it.toFloat() }

                response.name?.let { name ->
                    if(name.isNotEmpty()) {
                        // The named font loads inside a coroutine, so it may be applied after the
                        // weight-based typeface set below and then replace it; font padding is
                        // removed only when the font actually loads.
                        launch {
                            FontHelper.applyFont(name, context)?.let {
                                typeface = it
                                includeFontPadding = false
                            }
                        }
                    }
                }

                // From API 28 the weight goes through FontHelper.getTypeFace, and below it through
                // the pre-P variant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    response.weight?.let {
                        typeface = FontHelper.getTypeFace(it, this)
                    }
                } else {
                    response.weight?.let {
                        typeface = FontHelper.getTypeFaceBeforeAndroidP(it, this)
                    }
                }
            }

            (style.padding ?: component.defaultStyle().padding)?.let {
                // The same padding is applied on all four sides after px() conversion and
                // rounding; zero or negative values leave the current padding unchanged.
                if(it > 0)
                    setPaddingRelative(it.px().roundToInt(), it.px().roundToInt(), it.px().roundToInt(), it.px().roundToInt())
            }

            // "left" and "right" are absolute, while "start"/"natural" and "end"/"unnatural"
            // follow the layout direction; null or unknown values centre the text.
            gravity = when (style.alignment ?: component.defaultStyle().alignment) {
                "right" -> Gravity.RIGHT or Gravity.CENTER_VERTICAL
                "center" -> Gravity.CENTER

                "left" -> Gravity.LEFT or Gravity.CENTER_VERTICAL
                "start", "natural" -> Gravity.START or Gravity.CENTER_VERTICAL
                "end", "unnatural" -> Gravity.END or Gravity.CENTER_VERTICAL
                else -> Gravity.CENTER
            }
        }

        // The text is rebuilt only on a real state change after an earlier draw; the first render
        // comes from setup().
        if (previousState != null && previousState != component.state) {
            updateText()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        countdownJob?.cancel()
    }

    /**
     * startCountdown() ignores the call if a loop is already active, so display after setup does
     * not start a second one.
     */
    override fun onDisplayed() {
        super.onDisplayed()
        startCountdown()
    }

    /**
     * Stops the per-second refresh while the label is not visible; onDisplayed() starts a new job.
     */
    override fun onHidden() {
        super.onHidden()
        countdownJob?.cancel()
    }

    override fun setup(parent: ViewGroup) {
        super.setup(parent)
        updateText()
        startCountdown()
    }

    /**
     * Runs as a coroutine because computeText may suspend while PlanTagHelper fills plan tags.
     */
    fun updateText() = launch {
        val plan: PLYPlan? = component.plan()?.also {
            addPlanToEvents(it)
        }
        // The intro text is used only when it is non-blank and the plan reports an intro offer;
        // otherwise the plain text is used, with null treated as empty.
        val text = when {
            !component.introText.isNullOrBlank() && plan?.hasIntroOffer() == true -> component.introText
            else -> component.text
        }
        val spannable = computeText(text.orEmpty(), plan)

        // add strike and underline
        component.style().strike?.let {
            setSpan(spannable, StrikethroughSpan())
        }

        component.style().underline?.let {
            setSpan(spannable, UnderlineSpan())
        }

        // manage highlights
        applyHighlights(component, spannable)

        // Each call replaces the whole text and its spans, so the countdown loop rebuilds
        // highlights every second.
        view.setText(spannable)
        view.isSingleLine = false
    }

    private fun addPlanToEvents(plan: PLYPlan) {
        PLYEvent.addPlan(plan)
    }

    /**
     * A highlight without a range gets no spans but can still turn on link movement and TV focus
     * through its action.
     */
    private fun applyHighlights(label: Label, spannable: Spannable) {
        label.highlights?.forEach { highlight ->
            highlight.range?.let { range ->
                setClickableSpan(spannable, highlight, range)
                // A fully transparent highlight colour hides the selection tint that appears while
                // a clickable span is pressed.
                view.highlightColor = Color.parseColor("#00FFFFFF")

                highlight.style().font?.let {
                    setHighlightFont(it, spannable, range)
                }

                highlight.style().color?.let {
                    setSpan(spannable, ForegroundColorSpan(parseColor(it, Color.BLACK)), range.start, range.end)
                }
                if (highlight.style().strike != null) {
                    setSpan(spannable, StrikethroughSpan(), range.start, range.end)
                }
                if (highlight.style().underline != null) {
                    setSpan(spannable, UnderlineSpan(), range.start, range.end)
                }
                highlight.style().alignment?.let {
                    setSpan(spannable, when(it) {
                        "left" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL)
                        "right" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE)
                        "center" -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER)
                        else -> AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL)
                    }, range.start, range.end)
                }
            }
            // LinkMovementMethod is what routes taps to the ClickableSpan set above.
            highlight.action?.let {
                view.movementMethod = LinkMovementMethod.getInstance()
                if(getDeviceType(context) == "TV") {
                    handleFocusForTv(label)
                    // On TV the label takes focus only if it is visible (alpha not 0) and
                    // focusable is not explicitly false.
                    componentView.isFocusable = label.style().alpha != 0f && label.focusable != false
                    componentView.isFocusableInTouchMode = label.style().alpha != 0f && label.focusable != false
                }
            }
        }
    }

    /**
     * Countdown tags are resolved before plan tags. With no plan, any remaining tags are masked
     * and entities decoded; with a plan, PlanTagHelper's output is used as it stands.
     */
    private suspend fun computeText(text: String, plan: PLYPlan?): Spannable {
        val finalText:CharSequence = if(component.countdownDate == null) {
            if(plan == null) {
                SpannableString(removeTags(text).handleCharactersEncoding())
            } else fillProductInfo(text, plan)
        } else {
            val textWithCountdown = withCountdown(text)
            if(plan == null) {
                SpannableString(removeTags(textWithCountdown).handleCharactersEncoding())
            } else fillProductInfo(textWithCountdown, plan)
        }
        val spannable = SpannableStringBuilder()
        spannable.append(finalText)

        return spannable
    }

    /**
     * Leftover countdown tags become "0" and every other {{...}} tag becomes "-", e.g. "Ends
     * {{COUNTDOWN_HH}} at {{PRICE}}" gives "Ends 0 at -".
     */
    private fun removeTags(text: String): String {
        val countdownTags = "\\{\\{COUNTDOWN(.*?)\\}\\}".toRegex()
        var cleanedText = text.replace(countdownTags, "0")
        val allowedTags = "\\{\\{[^}]*\\}\\}".toRegex()
        cleanedText = cleanedText.replace(allowedTags, "-")
        return cleanedText
    }

    /**
     * The click starts the highlight's action in a coroutine.
     */
    private fun setClickableSpan(spannable: Spannable, highlight: Highlight, range: HighlightRange) {
        setSpan(spannable, object : ClickableSpan() {
            override fun onClick(widget: View) {
                highlight.action?.let {
                    launch { startAction(it) }
                }
            }

            // Transparent link and background colours with no underline keep the clickable range
            // looking like plain text.
            override fun updateDrawState(ds: TextPaint) {
                ds.linkColor = Color.parseColor("#00FFFFFF")
                ds.bgColor = Color.parseColor("#00FFFFFF")
                ds.isUnderlineText = false
            }
        }, range.start, range.end)
    }

    /**
     * The size is set in dip because the second AbsoluteSizeSpan argument is true; a fractional
     * size is truncated, so 14.7 becomes 14.
     */
    private fun setHighlightFont(font: Font, spannable: Spannable, range: HighlightRange) {
        font.size?.let {
            setSpan(spannable, AbsoluteSizeSpan(it.toFloat().toInt(), true), range.start, range.end)
        }
        font.weight?.let { fontWeight ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val typeFace = TypefaceSpan(FontHelper.getTypeFace(fontWeight, view))
                setSpan(spannable, typeFace, range.start, range.end)
            } else {
                // Before API 28 only "bold" and "italic" map to a StyleSpan; other weights add no
                // span.
                val fontStyle: Int? = when {
                    fontWeight == "bold" -> Typeface.BOLD
                    fontWeight == "italic" -> Typeface.ITALIC
                    else -> null
                }
                fontStyle?.let {
                    setSpan(spannable, StyleSpan(fontStyle), range.start, range.end)
                }
            }
        }
    }

    /**
     * function is used to set a span to a text
     * @param spannable the text on which we will apply the span
     * @param span the span to apply
     * @param start start of the range for which the span must be applied
     * @param end end of the range, clamped to the end of the text if out of bounds
     */
    private fun setSpan(spannable: Spannable, span: Any, start: Int = 0, end: Int = spannable.length) {
        // With text of length 10, a range 4 to 15 throws and is retried as 4 to 10, while 12 to 15
        // becomes an empty span at 10. INCLUSIVE_EXCLUSIVE makes text inserted at the start fall
        // inside the span and text inserted at the end fall outside it.
        try {
            spannable.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        } catch (e:IndexOutOfBoundsException) {
            // Both the start and the end are clamped to the end of the text here.
            spannable.setSpan(span, start.coerceAtMost(spannable.length), spannable.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            PLYLogger.d("Unable to apply ${span.javaClass.simpleName} in range $start to $end so we apply until end of text",e)
        } catch (e:Exception) {
            // Any other failure is only logged, so the text is still shown without that span.
            PLYLogger.e("Unable to apply ${span.javaClass.simpleName}", e)
        }
    }

    /**
     * Labels without a countdown date never start the refresh loop.
     */
    private fun startCountdown() {
        if(component.countdownDate == null) return

        // The check prevents two loops when both setup() and onDisplayed() call this.
        if (countdownJob == null || countdownJob?.isActive == false) {
            countdownJob = launch(Dispatchers.Default) {
                while(isActive) {
                    delay(1000)

                    // The wait runs on Default, but the text update switches to Main because it
                    // touches the view.
                    withContext(Dispatchers.Main) {
                        updateText()
                        PLYLogger.internalLog("Updating countdown ${view.text}")
                    }
                }
            }
        }
    }

    /**
     * A null text yields an empty string instead of calling the parser.
     */
    private suspend fun fillProductInfo(text: String?, plan: PLYPlan): String {
        return text?.let { PlanTagHelper.parse(plan, it) } ?: ""
    }

    private fun withCountdown(text: String): String {
        val countdownDate = component.countdownDate
        if (countdownDate == null) return text
        var parsedText = text
        // Each countdown tag kind is applied in turn to the output of the previous pass.
        for (tag in CountdownHelper.CountdownTag.values()) parsedText = CountdownHelper.parse(tag, countdownDate, parsedText)
        return parsedText
    }

    /**
     * Decodes five XML entities, with &amp; handled first.
     */
    private fun String.handleCharactersEncoding(): String {
        return this
            .replace("&amp;", "&")
            .replace("&lt;", "<")
            .replace("&gt;", ">")
            .replace("&quot;", "\"")
            .replace("&apos;", "\'")
    }
}
