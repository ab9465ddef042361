/*
 * Lays out views in a real activity, draws them, and checks the wireframe the extractor builds
 * from them. The window() helper places children in a 300x300 box and draws the decor view before
 * extracting. find() then locates views in the result by id. The tests cover which views are
 * described, how the box clips children, and how opaque views shrink a sensitive view's visible
 * area. They also cover masking by view or by class, one text skeleton per line, and colours taken
 * from backgrounds and from the shown part of an image.
 */
package com.cyvazo.sdk.wireframe

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.cyvazo.SmartlookManager
import com.cyvazo.android.core.api.extension.setSensitive
import com.cyvazo.android.core.api.extension.smartlookId
import com.cyvazo.sdk.wireframe.descriptor.ViewDescriptor
import com.cyvazo.sdk.wireframe.extension.calcSensitiveViewsVisibleRects
import com.cyvazo.sdk.wireframe.extension.isInvisibleForWireframe
import com.cyvazo.sdk.wireframe.model.Wireframe
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Window.View.Skeleton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The view descriptors' rules: which views are shown, how parents clip them, how sensitive views
 * are masked, and how text and colours are taken.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WireframeDescriptorRulesTest {

    /**
     * A fully set-up activity whose content each call to window() replaces.
     */
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The extractor reads sensitivity through this static determiner. It is set before each
        // test so that sensitivity flags on views and classes take effect.
        WireframeExtractor.sensitivityDeterminer = SmartlookManager.SensitivityChecker()
    }

    /** A 300x300 frame at the content's top left holding [children] at the given places. */
    private fun window(vararg children: Pair<View, Rect>, setUp: FrameLayout.() -> Unit = {}): Wireframe.Frame.Scene.Window {
        // setUp runs on the box before the children are added, so a test can mark the group
        // sensitive, add its own child or turn clipping off. Each child takes the rect's size,
        // with its left and top as margins, so Rect(10, 10, 60, 60) is a 50x50 view at 10,10 in
        // the box.
        val box = FrameLayout(activity).apply { smartlookId = "box"; setUp() }
        children.forEach { (view, rect) ->
            box.addView(view, FrameLayout.LayoutParams(rect.width(), rect.height()).apply { leftMargin = rect.left; topMargin = rect.top })
        }
        activity.setContentView(FrameLayout(activity).apply { addView(box, FrameLayout.LayoutParams(300, 300)) })
        // Idling lets layout run. Drawing the decor into a bitmap then counts the views as drawn,
        // which the extractor needs before it describes a view.
        ShadowLooper.idleMainLooper()
        val decor = activity.window.decorView
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
        // Extracting at time 0 must give exactly one scene holding one window.
        return WireframeExtractor.extract(activity, 0L)!!.scenes.single().windows.single()
    }

    private fun Wireframe.Frame.Scene.Window.find(id: String): Wireframe.Frame.Scene.Window.View? {
        // Depth first: a view is checked before its subviews, and its subviews before its later
        // siblings; a null subviews list ends that branch.
        fun search(views: List<Wireframe.Frame.Scene.Window.View>?): Wireframe.Frame.Scene.Window.View? =
            views?.firstNotNullOfOrNull { if (it.id == id) it else search(it.subviews) }
        return search(subviews)
    }

    private fun view(id: String, color: Int = Color.RED) = View(activity).apply { smartlookId = id; setBackgroundColor(color) }

    private fun text(id: String, value: String) = TextView(activity).apply { smartlookId = id; text = value; setTextColor(Color.BLUE) }

    @Test
    fun onlyShownAndDrawnViewsAreDescribed() {
        val shown = Rect(0, 0, 50, 50)
        val window = window(
            view("visible") to shown,
            view("gone").apply { visibility = View.GONE } to shown,
            view("invisible").apply { visibility = View.INVISIBLE } to shown,
            view("transparent").apply { alpha = 0f } to shown,
            view("hidden").apply { isInvisibleForWireframe = true } to shown,
        )
        assertNotNull(window.find("visible"))
        // A view is left out when gone, invisible, fully transparent or marked invisible for the
        // wireframe.
        listOf("gone", "invisible", "transparent", "hidden").forEach { assertNull(it, window.find(it)) }

        // A view added after the last draw is not on screen yet.
        val box = activity.findViewById<FrameLayout>(android.R.id.content)!!.getChildAt(0) as FrameLayout
        // Layout runs but no draw follows, so the new view is not described.
        box.addView(view("undrawn"), FrameLayout.LayoutParams(50, 50))
        ShadowLooper.idleMainLooper()
        assertNull(WireframeExtractor.extract(activity, 0L)!!.scenes.single().windows.single().find("undrawn"))
    }

    @Test
    fun parentsClipTheirChildrenAndOpaqueViewsCoverSensitiveOnes() {
        val window = window(
            view("inside") to Rect(10, 10, 60, 60),
            view("across") to Rect(250, 0, 350, 50),
            view("outside") to Rect(0, 320, 50, 370),
            view("secret").apply { setSensitive(true) } to Rect(100, 100, 200, 200),
            view("cover") to Rect(150, 100, 250, 200),
            view("glass", Color.argb(100, 0, 0, 255)) to Rect(100, 150, 200, 250),
        )
        val box = window.find("box")!!.rect
        // The box is 300x300. inside fits and gets no clip rect; across spans x 250 to 350, so it
        // is clipped to the box. outside starts at y 320, wholly below the box, so it is not
        // described at all.
        assertNull(window.find("inside")!!.skeletons!!.single().clipRect)
        assertEquals(box, window.find("across")!!.skeletons!!.single().clipRect)
        assertNull(window.find("outside"))

        // The opaque cover hides the right half of the secret view; the translucent glass hides nothing.
        val secret = window.find("secret")!!
        // Visible rects are keyed by instanceId. secret spans 100 to 200 on both axes, and cover
        // takes x 150 to 250, so only x 100 to 150 stays visible: its left 50 pixels. glass
        // overlaps y 150 to 200, but its alpha of 100 keeps it translucent.
        val visible = window.calcSensitiveViewsVisibleRects().getValue(secret.instanceId)
        assertEquals(listOf(Rect(secret.rect.left, secret.rect.top, secret.rect.left + 50, secret.rect.bottom)), visible)
    }

    @Test
    fun aGroupThatDoesNotClipLetsItsChildrenReachOut() {
        // With clipChildren off, across reaches x 310, past the box's 300, and still gets no clip
        // rect.
        val window = window(view("across") to Rect(250, 0, 310, 50)) { clipChildren = false }
        assertNull(window.find("across")!!.skeletons!!.single().clipRect)
    }

    @Test
    fun sensitiveViewsAreMaskedWholeByViewOrByClass() {
        class CardNumberView(activity: Activity) : TextView(activity)
        // Marking the class makes its instances sensitive unless an instance overrides it, as
        // allowed does with setSensitive(false).
        CardNumberView::class.setSensitive(true)
        val window = window(
            text("marked", "secret").apply { setSensitive(true) } to Rect(0, 0, 100, 40),
            CardNumberView(activity).apply { smartlookId = "byClass"; text = "4111" } to Rect(0, 50, 100, 90),
            CardNumberView(activity).apply { smartlookId = "allowed"; text = "4111"; setSensitive(false) } to Rect(0, 100, 100, 140),
            text("plain", "hello") to Rect(0, 150, 100, 190),
        )
        listOf("marked", "byClass").forEach { id ->
            val masked = window.find(id)!!
            assertTrue(masked.isSensitive)
            // A masked view is a single GENERAL skeleton over its whole rect in MASK_COLOR,
            // whatever text it holds.
            val mask = masked.skeletons!!.single()
            assertEquals(Skeleton.Type.GENERAL, mask.type)
            assertEquals(ViewDescriptor.MASK_COLOR, mask.colors.get(0, 0))
            assertEquals(masked.rect, mask.rect)
        }
        assertFalse(window.find("allowed")!!.isSensitive)
        assertEquals(Skeleton.Type.TEXT, window.find("plain")!!.skeletons!!.single().type)
    }

    @Test
    fun aSensitiveGroupHidesItsChildren() {
        val inner = text("inner", "pin 1234")
        // The group is marked sensitive inside window()'s setUp, so it is masked whole and its
        // child is not described.
        val window = window { setSensitive(true); addView(inner, FrameLayout.LayoutParams(100, 40)) }
        val box = window.find("box")!!
        assertTrue(box.isSensitive)
        assertNull(box.subviews)
        assertNull(window.find("inner"))
    }

    @Test
    fun textIsOneSkeletonPerLineInTheTextColour() {
        // Padding of 10 on the left and 6 on top moves the lines in from the view's rect; the two
        // lines of text give two skeletons.
        val window = window(text("two", "first line\nsecond").apply { setPadding(10, 6, 0, 0) } to Rect(20, 20, 220, 120))
        val view = window.find("two")!!
        assertEquals(Wireframe.Frame.Scene.Window.View.Type.TEXT, view.type)
        val lines = view.skeletons!!
        assertEquals(2, lines.size)
        lines.forEach {
            assertEquals(Skeleton.Type.TEXT, it.type)
            assertEquals(Color.BLUE, it.colors.get(0, 0))
            assertEquals(view.rect.left + 10, it.rect.left)
        }
        assertEquals(view.rect.top + 6, lines[0].rect.top)
        // "first line" is longer than "second", so its skeleton is wider, and the second line lies
        // below the first.
        assertTrue(lines[0].rect.width() > lines[1].rect.width())
        assertTrue(lines[1].rect.top >= lines[0].rect.bottom)
    }

    @Test
    fun coloursComeFromBackgroundsAndTheShownPartOfImages() {
        // A 100x10 image: blue, with a red stripe in the middle fifth.
        val image = Bitmap.createBitmap(100, 10, Bitmap.Config.ARGB_8888).apply {
            eraseColor(Color.BLUE)
            for (x in 40 until 60) for (y in 0 until 10) setPixel(x, y, Color.RED)
        }
        val window = window(
            view("opaque", Color.GREEN) to Rect(0, 0, 50, 50),
            view("translucent", Color.argb(128, 0, 255, 0)) to Rect(60, 0, 110, 50),
            ImageView(activity).apply { smartlookId = "image"; setImageDrawable(BitmapDrawable(activity.resources, image)); scaleType = ImageView.ScaleType.FIT_XY } to Rect(0, 60, 100, 110),
            ImageView(activity).apply { smartlookId = "cropped"; setImageDrawable(BitmapDrawable(activity.resources, image)); scaleType = ImageView.ScaleType.CENTER_CROP } to Rect(0, 120, 20, 220),
        )
        val opaque = window.find("opaque")!!.skeletons!!.single()
        assertEquals(Color.GREEN, opaque.colors.get(0, 0))
        // An opaque background clips whatever lies beneath it; the translucent one, at alpha 128,
        // does not.
        assertTrue(opaque.isClipping)
        assertFalse(window.find("translucent")!!.skeletons!!.single().isClipping)

        val whole = window.find("image")!!
        assertEquals(Wireframe.Frame.Scene.Window.View.Type.IMAGE, whole.type)
        val colors = whole.skeletons!!.single().colors
        // The 100x10 image, stretched by FIT_XY, gives a colour grid four wide. Its end columns
        // fall in the blue on either side of the stripe at x 40 to 60.
        assertEquals(4, colors.width)
        assertEquals(Color.BLUE, colors.get(0, 0))
        assertEquals(Color.BLUE, colors.get(3, 0))

        // A tall, narrow view crops the wide image to the middle of its stripe.
        val cropped = window.find("cropped")!!
        // CENTER_CROP scales the 10-pixel-high image to the view's height of 100, tenfold, which
        // makes it 1000 wide. The 20-wide view shows scaled x 490 to 510, which is x 49 to 51 of
        // the image and lies inside the red stripe.
        val shown = cropped.skeletons!!.single()
        assertEquals(cropped.rect, shown.rect)
        assertTrue(shown.colors.values.all { it == Color.RED })
    }
}
