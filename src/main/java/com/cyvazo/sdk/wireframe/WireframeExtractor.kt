/*
 * Turns an activity's window into one wireframe frame. extract starts at the decor view, and
 * describe passes each view to the descriptor registry.get gives for its class; that descriptor's
 * describe returns through WireframeExtractor.describe for children, as ViewGroupDescriptor does
 * for each child. The registry is filled once, on first use of the object, and only read
 * afterwards. sensitivityDeterminer is shared state that ViewDescriptor.describe reads for every
 * view, so it must be set before extract runs for any view to be masked.
 */
package com.cyvazo.sdk.wireframe

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Rect
import android.view.View
import com.cyvazo.ClassKeyedRegistry
import com.cyvazo.sdk.wireframe.descriptor.ViewDescriptor
import com.cyvazo.sdk.wireframe.descriptor.ViewGroupDescriptor
import com.cyvazo.sdk.wireframe.model.SensitivityDeterminer
import com.cyvazo.sdk.wireframe.model.Wireframe

/**
 * Describes the view tree of a screen as a wireframe: the registry of view descriptors, each view
 * described by the descriptor of its most specific registered class. The SDK's initialization
 * hands it the rule for sensitive views.
 */
internal object WireframeExtractor {

    /**
     * Null masks nothing, since ViewDescriptor compares the answer with true; it is read per view,
     * so replacing it during a frame splits that frame between two rules.
     */
    var sensitivityDeterminer: SensitivityDeterminer? = null

    /**
     * Each descriptor is keyed by the Java class of its intendedClass; one with a null
     * intendedClass is never put and so never chosen.
     */
    private val registry = ClassKeyedRegistry<ViewDescriptor>().apply {
        // A descriptor whose class is not in the application (its library is absent) is left out.
        listOf(
            ViewDescriptor(), ViewGroupDescriptor(), FrameLayoutDescriptor(), LinearLayoutGroupDescriptor(),
            RecyclerViewDescriptor(), DrawerLayoutDescriptor(), ChartDescriptor(), ViewAnimatorDescriptor(),
            ImageButtonDescriptor(), TextViewBaseDescriptor(), CompoundButtonMapper(), ToggleButtonDescriptor(),
            AbstractProgressBarDescriptor(), AbsSeekBarDescriptor(),
            ActionBarContainerDescriptor(), ActionBarContextViewDescriptor(),
            ActionBarOverlayLayoutDescriptor(), ActionMenuItemViewDescriptor(),
            ActionMenuViewDescriptor(), AlertDialogLayoutDescriptor(), AndroidActionMenuViewDescriptor(),
            AppCompatAutoCompleteTextViewDescriptor(), AppCompatButtonBarLayoutDescriptor(),
            AppCompatButtonDescriptor(), AppCompatCheckBoxDescriptor(), AppCompatCheckedTextViewDescriptor(),
            AppCompatEditTextDescriptor(), AppCompatImageButtonDescriptor(), AppCompatImageViewDescriptor(),
            AppCompatListMenuItemViewDescriptor(), AppCompatRadioButtonDescriptor(),
            AppCompatRatingBarDescriptor(), AppCompatSeekBarDescriptor(), AppCompatSpinnerDescriptor(),
            AppCompatTextViewDescriptor(), AppCompatToggleButtonDescriptor(), BarChartDescriptor(),
            BarLineChartBaseDescriptor(), BaselineLayoutDescriptor(), BottomNavigationItemViewDescriptor(),
            CheckableImageButtonDescriptor(), ChipDescriptor(), ChipGroupDescriptor(),
            CircleImageViewDescriptor(), ComposeViewDescriptor(), ContentLoadingProgressBarDescriptor(),
            DayPickerViewDescriptor(), DayPickerViewPagerDescriptor(), DecorViewDescriptor(),
            DialogTitleDescriptor(), DialogViewAnimatorDescriptor(), DropDownListViewDescriptor(),
            FixedDrawerLayoutDescriptor(), FlexboxLayoutDescriptor(), FloatingActionButtonDescriptor(),
            FlowLayoutDescriptor(), FragmentContainerViewDescriptor(), FrameworkAlertDialogLayoutDescriptor(),
            FrameworkMenuDropDownListViewDescriptor(), HorizontalBarChartDescriptor(),
            InternalButtonBarLayoutDescriptor(), InternalListMenuItemViewDescriptor(),
            LinearLayoutCompatDescriptor(), MaterialButtonDescriptor(), MaterialCheckBoxDescriptor(),
            MaterialRadioButtonDescriptor(), MaterialTextViewDescriptor(), MenuDropDownListViewDescriptor(),
            NavigationMenuItemViewDescriptor(), NavigationMenuViewDescriptor(), NavigationViewDescriptor(),
            NumericTextViewDescriptor(), OverflowMenuButtonDescriptor(), PercentFrameLayoutDescriptor(),
            PhoneWindowDecorViewDescriptor(), PopupBackgroundViewDescriptor(), PopupDecorViewDescriptor(),
            PopupViewContainerDescriptor(), PreferenceImageViewDescriptor(), RecycleListViewDescriptor(),
            RecyclerViewImplDescriptor(), RippleContainerDescriptor(), ScrimInsetsFrameLayoutDescriptor(),
            SearchAutoCompleteDescriptor(), SearchViewDescriptor(), ShapeableImageViewDescriptor(),
            SimpleMonthViewDescriptor(), SnackbarContentLayoutDescriptor(), SnackbarLayoutDescriptor(),
            SwipeRefreshLayoutDescriptor(), SwitchMaterialDescriptor(), TabViewDescriptor(),
            TextInputEditTextDescriptor(), TextInputTimePickerViewDescriptor(), ToolbarDescriptor(),
            ViewPager2Descriptor(), AutoCompleteTextViewMapper(), ButtonDescriptor(), CalendarViewDescriptor(),
            CheckBoxDescriptor(), ComposeViewHolderDescriptor(), CoordinatorLayoutDescriptor(),
            EditTextDescriptor(), ImageViewDescriptor(), ListViewDescriptor(), RadioButtonMapper(),
            RadioGroupMapper(), SeekBarDescriptor(), SpaceDescriptor(), SpinnerDescriptor(),
            SwitchCompatMapper(), TableRowDescriptor(), TextureViewDescriptor(), TimePickerDescriptor(),
            ViewPagerDescriptor()
        ).forEach { descriptor -> descriptor.intendedClass?.let { put(it.java, descriptor) } }
    }

    /**
     * With no entry, a new plain ViewDescriptor is made on each call; its getSubviews gives null,
     * so that view's children are not described.
     */
    fun descriptorOf(view: View): ViewDescriptor = registry.get(view.javaClass) ?: ViewDescriptor()

    /** The view within [clip] (window coordinates), or null when it is not shown there. */
    fun describe(view: View, clip: Rect): Wireframe.Frame.Scene.Window.View? =
        descriptorOf(view).describe(view, clip)

    /**
     * One frame of the activity's window at [time], or null before its window has a size.
     */
    fun extract(activity: Activity, time: Long): Wireframe.Frame? {
        // peekDecorView never creates the decor view, so a window not yet set up gives no frame
        // rather than being built early.
        val root = activity.window?.peekDecorView() ?: return null
        if (root.width <= 0 || root.height <= 0) return null
        // This one rect is the window's area, the clip for the whole tree and the scene's area: a
        // 1080 by 2340 decor view gives Rect(0, 0, 1080, 2340), and a view whose window location
        // lies wholly right of 1080 is dropped by describe.
        val rect = Rect(0, 0, root.width, root.height)
        // subviews is null when describe leaves the decor view out, for example while it is not
        // drawn yet or has alpha 0.
        val window = Wireframe.Frame.Scene.Window(
            id = activity.javaClass.name,
            rect = rect,
            skeletons = null,
            subviews = describe(root, rect)?.let { mutableListOf(it) },
            instanceId = ViewInstanceIds.idOf(root)
        )
        // Only ORIENTATION_LANDSCAPE gives LANDSCAPE; undefined orientations fall to PORTRAIT, and
        // the reversed values are never chosen here.
        val orientation = if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Wireframe.Frame.Scene.Orientation.LANDSCAPE
        } else {
            Wireframe.Frame.Scene.Orientation.PORTRAIT
        }
        // One DEVICE scene with an empty id, the window's rect and the time passed in unchanged.
        return Wireframe.Frame(
            listOf(Wireframe.Frame.Scene("", time, rect, orientation, Wireframe.Frame.Scene.Type.DEVICE, listOf(window)))
        )
    }
}
