/*
 * Extension helpers over the wireframe tree, where frames hold scenes, scenes hold windows, and
 * windows hold nested views with skeletons. They look up views by instance id, path, typename or
 * id, cut a frame list down to a time window, work out the visible rects of sensitive views, wait
 * on view locks, and write the tree out as org.json objects. Most helpers walk subviews
 * depth-first, visiting a parent before its children. The toJSONObject functions chain from
 * Wireframe down to Skeleton. Because mapToJsonArray returns null for an empty list and
 * JSONObject.put with a null value drops the key, empty lists and null optional fields are left
 * out of the JSON.
 */
package com.cyvazo.sdk.wireframe.extension

import android.graphics.Rect
import android.view.View
import com.cyvazo.sdk.common.utils.Colors
import com.cyvazo.sdk.common.utils.Region
import com.cyvazo.sdk.common.utils.extensions.toArgbHexString
import com.cyvazo.sdk.wireframe.ViewInstanceIds
import com.cyvazo.sdk.wireframe.ViewPredicate
import com.cyvazo.sdk.wireframe.model.Wireframe
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene
import com.cyvazo.sdk.wireframe.model.Wireframe.Frame.Scene.Orientation
import org.json.JSONArray
import org.json.JSONObject
import java.util.LinkedList
import kotlin.reflect.KClass

/**
 * Searches depth-first, checking each view before its subviews. The first match in list order
 * wins, so a duplicate instanceId that sits deeper or later in the tree is never returned.
 */
internal fun List<Wireframe.Frame.Scene.Window.View>.findViewByKey(
    key: String
): Wireframe.Frame.Scene.Window.View? {

    forEach { view ->

        if (view.instanceId == key) {
            return view
        }

        view.subviews?.findViewByKey(key)?.let {
            return it
        }
    }

    return null
}

/**
 * Returns null instead of an empty array, so a caller that puts the result into a JSONObject omits
 * the key for an empty list.
 */
internal fun <T> List<T>.mapToJsonArray(transform: (T) -> JSONObject): JSONArray? {

    if (isEmpty()) {
        return null
    }

    return JSONArray(map {
        transform(it)
    })
}

/**
 * Walks views in list order and returns true when node is this view or any of its descendants.
 * Clipping skeletons are passed to clipOut only once the collector has area. Skeletons of views
 * visited before the target therefore have no effect, while those visited after it can cut into
 * its area. When the target matches, the second when branch is not evaluated. The target's own
 * subviews are therefore never traversed, and their skeletons are not clipped out. On the way back
 * up, each ancestor clips the collected area to its own rect.
 */
private fun List<Wireframe.Frame.Scene.Window.View>.collectVisibleRects(node: String, collector: Region): Boolean {

    var found = false

    this.forEach { view ->

        view.skeletons?.let {
            if (collector.hasArea()) {
                it
                    .filter { it.isClipping }
                    .forEach { collector.clipOut(it.rect) }
            }
        }

        view.foregroundSkeletons?.let {
            if (collector.hasArea()) {
                it
                    .filter { it.isClipping }
                    .forEach { collector.clipOut(it.rect) }
            }
        }

        when {

            view.instanceId == node -> {
                collector.addArea(view.rect)
                found = true
            }

            view.subviews?.collectVisibleRects(node, collector) == true -> {
                collector.clip(view.rect)
                found = true
            }

            else -> Unit
        }
    }

    return found
}

/**
 * Runs f on this view first, then on its subviews, recursively.
 */
private fun Wireframe.Frame.Scene.Window.View.forEachView(f: (Wireframe.Frame.Scene.Window.View) -> Unit) {
    f(this)
    subviews?.forEach { it.forEachView(f) }
}

/**
 * For each sensitive view anywhere in the window, the shared collector is reset and the whole
 * window tree is walked again, so the cost grows with the number of sensitive views times the tree
 * size. Results are keyed by instanceId, so a duplicate id keeps only the last view's rects.
 * toList copies the result list before the next reset reuses the collector.
 */
internal fun Wireframe.Frame.Scene.Window.calcSensitiveViewsVisibleRects(): Map<String, List<Rect>> {

    val result = hashMapOf<String, List<Rect>>()
    val views = subviews ?: return result
    val collector = Region()

    views.forEach { rootView ->

        rootView.forEachView { view ->

            if (view.isSensitive) {

                collector.reset()

                views.collectVisibleRects(view.instanceId, collector)

                collector.clip(rect)

                result[view.instanceId] = collector.result.toList()
            }
        }
    }

    return result
}

/**
 * Cuts a time-ordered frame list down to [startTime, endTime] and shifts scene times so that
 * startTime becomes 0. Only the first scene of each frame is read, and a frame with no scenes
 * makes first() throw. Example: scenes at 100, 200, 300 and 400 with start 150 and end 350. The
 * frame at 100 is skipped, 200 becomes 50 and 300 becomes 150, and 400 stops the loop. exactEnds
 * then adds the frame at 100 as time 0 and a copy of the 300 scene at 200, giving 0, 50, 150, 200.
 */
internal fun Wireframe.Companion.create(
    frames: List<Frame>,
    startTime: Long = 0L,
    endTime: Long = Long.MAX_VALUE,
    exactEnds: Boolean = true
): Wireframe {

    if (startTime > endTime) {
        throw IllegalArgumentException("Argument startTime '$startTime' can not be higher than endTime '$endTime'")
    }

    val resultFrames = LinkedList<Frame>()

    for (frame in frames) {

        val scene = frame.scenes.first()

        when {

            scene.time < startTime -> {
                // skip
            }

            scene.time <= endTime -> {
                val sceneWithZeroTime = scene.copy(time = scene.time - startTime)
                resultFrames.add(Frame(scenes = listOf(sceneWithZeroTime)))
            }

            else -> {
                // The loop stops at the first frame past endTime, so frames must be sorted by
                // scene time ascending.
                break
            }
        }
    }

    // No frame fell in range, for example because every frame is before startTime. The latest
    // frame at or before startTime is then used at time 0. If every frame is after endTime, the
    // result stays empty.
    if (resultFrames.isEmpty()) {
        val preStartFrame = frames.lastOrNull { it.scenes.first().time <= startTime }
        val preStartScene = preStartFrame?.scenes?.first()
        preStartScene?.let {
            resultFrames.addFirst(Frame(scenes = listOf(it.copy(time = 0L))))
        }
    }

    // NOTE: if exactEnds then make sure that start/end borders are correct
    if (exactEnds && resultFrames.isNotEmpty()) {

        val resultStartScene = resultFrames.first.scenes.first()
        val resultEndScene = resultFrames.last.scenes.first()

        // When no frame exists at or before startTime, the first result scene itself is duplicated
        // at time 0.
        if (resultStartScene.time != 0L) {

            val preStartFrame = frames.lastOrNull { it.scenes.first().time <= startTime }

            val startScene = preStartFrame?.scenes?.first()
                ?: resultStartScene

            resultFrames.addFirst(Frame(scenes = listOf(startScene.copy(time = 0L))))
        }

        // With the default endTime and startTime, the appended end frame gets time Long.MAX_VALUE.
        if (resultEndScene.time != endTime - startTime) {

            val endScene = resultEndScene
                .copy(time = endTime - startTime)

            resultFrames.add(Frame(scenes = listOf(endScene)))
        }
    }

    return Wireframe(resultFrames)
}

/**
 * Builds a one-scene frame with empty ids and a single window. That window's skeleton list holds
 * one GENERAL skeleton covering the whole rect with one fixed color value.
 */
internal fun Wireframe.Frame.Companion.createEmpty(rect: Rect, time: Long): Wireframe.Frame {
    return Frame(
        scenes = listOf(
            Scene(
                id = "",
                time = time,
                rect = rect,
                orientation = null,
                type = Scene.Type.DEVICE,
                windows = listOf(
                    Scene.Window(
                        "",
                        rect,
                        listOf(
                            Scene.Window.View.Skeleton(
                                Scene.Window.View.Skeleton.Type.GENERAL,
                                Colors(-8616297),
                                0,
                                rect,
                                null,
                                null,
                                true
                            )
                        ),
                        null,
                        ""
                    )
                )
            )
        )
    )
}

internal fun Wireframe.Companion.createEmpty(rect: Rect, time: Long): Wireframe =
    Wireframe(listOf(Wireframe.Frame.createEmpty(rect, time)))

/**
 * Looks up the key that ViewInstanceIds.idOf returns for the live View among the instanceIds of
 * the window's views.
 */
internal fun Wireframe.Frame.Scene.Window.findViewByInstance(view: View): Scene.Window.View? {
    return subviews?.findViewByKey(ViewInstanceIds.idOf(view))
}

/**
 * Returns the first match, checking scenes in order and the windows of each scene in order.
 */
internal fun Frame.findViewByInstance(view: View): Scene.Window.View? {

    return scenes
        .firstNotNullOfOrNull { scene ->
            scene.windows.firstNotNullOfOrNull { window ->
                window.findViewByInstance(view)
            }
        }
}

/**
 * Each '/'-separated segment is matched against the id of the first view with that id at the
 * current level. If an intermediate segment is missing or has no subviews, the result is null. The
 * exception is allowPartial at a segment past the first, which returns the view found for that
 * segment (null if the segment itself was missing). Example: for "a/b/c", where b has no subviews,
 * allowPartial returns b. An empty path looks for a view whose id is the empty string.
 */
internal fun Wireframe.Frame.Scene.Window.findViewByPath(
    path: String,
    allowPartial: Boolean = false
): Wireframe.Frame.Scene.Window.View? {

    val ids = path.split('/')
    var node = subviews ?: return null
    var result: Wireframe.Frame.Scene.Window.View? = null

    ids.forEachIndexed { i, id ->
        val found = node.firstOrNull { it.id == id }

        if (i == ids.lastIndex) {
            return found
        } else {
            val foundNode = found?.subviews

            if (foundNode != null) {
                node = foundNode
            } else {
                if (allowPartial && i > 0) {
                    result = found
                }

                return result
            }
        }
    }

    return result
}

/**
 * Compares typename with the exact JVM class name, so views of subclasses of clazz do not match.
 * Passing result in lets the frame-level overload collect matches from every window into one list.
 */
internal fun <T : View> Wireframe.Frame.Scene.Window.findViewsByClass(
    clazz: KClass<T>,
    result: MutableList<Wireframe.Frame.Scene.Window.View> = mutableListOf()
): MutableList<Wireframe.Frame.Scene.Window.View> {
    subviews?.let { views -> collectViewsByTypename(clazz.java.name, views, result) }
    return result
}

internal fun <T : View> Wireframe.Frame.findViewsByClass(
    clazz: KClass<T>,
    result: MutableList<Wireframe.Frame.Scene.Window.View> = mutableListOf()
): MutableList<Wireframe.Frame.Scene.Window.View> {
    scenes.forEach { scene ->
        scene.windows.forEach { it.findViewsByClass(clazz, result) }
    }
    return result
}

/**
 * Matches the view id, not the instanceId, and collects every match in depth-first order.
 */
internal fun Wireframe.Frame.Scene.Window.findViewsById(
    viewId: String, result: MutableList<Wireframe.Frame.Scene.Window.View> = mutableListOf()
): MutableList<Wireframe.Frame.Scene.Window.View> {
    subviews?.let { views -> collectViewsById(viewId, views, result) }

    return result
}

internal fun Wireframe.Frame.findViewsById(
    viewId: String, result: MutableList<Wireframe.Frame.Scene.Window.View> = mutableListOf()
): MutableList<Wireframe.Frame.Scene.Window.View> {
    scenes.forEach { scene ->
        scene.windows.forEach { it.findViewsById(viewId, result) }
    }
    return result
}

/**
 * Matches only the instanceId of each window itself, not the views inside it.
 */
internal fun Frame.findWindow(view: View): Scene.Window? {
    val instanceId = ViewInstanceIds.idOf(view)
    return scenes.firstNotNullOfOrNull { scene ->
        scene.windows.firstOrNull { window -> window.instanceId == instanceId }
    }
}

/**
 * Starts from an empty Rect. Android's Rect.union ignores empty rects and takes the other rect
 * when this one is empty, so a frame with no scenes yields (0,0,0,0).
 */
internal val Wireframe.Frame.rect: Rect
    get() {

        val result = Rect()

        scenes.forEach { scene: Scene ->
            result.union(scene.rect)
        }

        return result
    }

/**
 * Throws when the frame has no scenes.
 */
internal val Wireframe.Frame.time: Long
    get() = scenes.first().time

/**
 * A window with null subviews counts as deterministic. Every view is visited even after a
 * non-deterministic one has been found.
 */
internal fun Wireframe.Frame.Scene.Window.isDrawDeterministic(): Boolean =
    subviews?.let { div ->
        var isDeterministic = true
        div.forEach { rootView ->
            rootView.forEachView { view ->
                if (!view.isDeterministic) {
                    isDeterministic = false
                }
            }
        }
        isDeterministic
    } ?: true

/**
 * Compares only the first scene of each frame, leaving out id and time, so two frames at different
 * times with the same layout count as the same. A frame with no scenes is never the same as any
 * other frame.
 */
internal fun Wireframe.Frame.isSame(frame: Frame): Boolean {

    val scene = scenes.firstOrNull() ?: return false
    val otherFrameScene = frame.scenes.firstOrNull() ?: return false

    return scene.rect == otherFrameScene.rect
            && scene.type == otherFrameScene.type
            && scene.orientation == otherFrameScene.orientation
            && scene.windows == otherFrameScene.windows
}

internal fun Wireframe.Frame.toJSONObject(): JSONObject {
    return JSONObject()
        .put("scenes", scenes.mapToJsonArray { it.toJSONObject() })
}

internal fun Wireframe.toJSONObject(): JSONObject {
    return JSONObject()
        .put("version", version)
        .put("frames", frames.mapToJsonArray { it.toJSONObject() })
}

/**
 * The enums map to fixed integers, so the JSON values do not depend on enum declaration order. A
 * null orientation removes the key.
 */
internal fun Wireframe.Frame.Scene.toJSONObject(): JSONObject {
    val orientationJsonInt: Int? = when (orientation) {
        Orientation.PORTRAIT -> 0
        Orientation.PORTRAIT_REVERSED -> 1
        Orientation.LANDSCAPE -> 2
        Orientation.LANDSCAPE_REVERSED -> 3
        null -> null
    }

    val typeJsonInt: Int = when (type) {
        Scene.Type.DEVICE -> 0
        Scene.Type.MIRRORED -> 1
        Scene.Type.CONNECTED -> 2
    }

    return JSONObject()
        .put("id", id)
        .put("time", time)
        .put("rect", rect.toJSON())
        .put("orientation", orientationJsonInt)
        .put("type", typeJsonInt)
        .put("windows", windows.mapToJsonArray { it.toJSONObject() })
}

/**
 * Blocks on every view lock in traversal order. Returns true when at least one view had a lock to
 * wait on.
 */
internal fun Wireframe.Frame.Scene.Window.waitToFinish(): Boolean {

    var unlockedAny = false

    subviews?.forEach { rootView ->
        rootView.forEachView { view ->
            view.lock?.let {
                it.waitToUnlock()
                unlockedAny = true
            }
        }
    }

    return unlockedAny
}

internal fun Wireframe.Frame.waitToFinish(): Boolean {

    var unlockedAny = false

    // Does not stop at the first window that returns true, so every lock in every window is waited
    // on.
    scenes.forEach { scene ->
        scene.windows.forEach { window ->
            if (window.waitToFinish()) {
                unlockedAny = true
            }
        }
    }

    return unlockedAny
}

internal fun Wireframe.waitToFinish(): Boolean {

    var unlockedAny = false

    frames.forEach { frame ->
        if (frame.waitToFinish()) {
            unlockedAny = true
        }
    }

    return unlockedAny
}

/**
 * Example: for [A, B, C] where B matches, A is kept at i=0. B is removed at i=1, which moves C to
 * index 1 so that it is checked next. The recursive call at the end of the loop also runs on a
 * subview that was just removed.
 */
internal fun Wireframe.Frame.Scene.Window.View.removeSubviewsIf(predicate: ViewPredicate) {
    subviews?.let { list ->

        var i = 0

        while (i < list.size) {

            val subview = list[i]

            // the next subview moves into this index after a removal
            if (predicate(subview)) {
                list.removeAt(i)
            } else {
                i++
            }

            subview.removeSubviewsIf(predicate)
        }
    }
}

/**
 * Writes width() and height(), which Android computes as right minus left and bottom minus top.
 */
internal fun Rect.toJSON(): JSONObject {
    return JSONObject()
        .put("x", left)
        .put("y", top)
        .put("w", width())
        .put("h", height())
}

/**
 * Adds the view before searching its subviews, so matches come out in pre-order.
 */
private fun collectViewsByTypename(
    typename: String,
    views: List<Wireframe.Frame.Scene.Window.View>,
    result: MutableList<Wireframe.Frame.Scene.Window.View>
) {
    views.forEach { view ->
        if (view.typename == typename) {
            result.add(view)
        }
        view.subviews?.let { collectViewsByTypename(typename, it, result) }
    }
}

private fun collectViewsById(
    viewId: String,
    views: List<Wireframe.Frame.Scene.Window.View>,
    result: MutableList<Wireframe.Frame.Scene.Window.View>
) {
    views.forEach { view ->
        if (view.id == viewId) {
            result.add(view)
        }
        view.subviews?.let { collectViewsById(viewId, it, result) }
    }
}

/**
 * Each subview is checked and then searched recursively before its next sibling. A match nested
 * under an earlier sibling therefore wins over a direct child further along the list. Only the
 * first match is replaced, and the replacement's own subviews are not searched.
 */
internal fun Wireframe.Frame.Scene.Window.View.replaceSubviewById(
    id: String,
    replacement: Wireframe.Frame.Scene.Window.View,
): Boolean {
    val subviewsList = subviews ?: return false
    subviewsList.forEachIndexed { index, subview ->
        if (subview.id == id) {
            subviewsList[index] = replacement
            return true
        }
        if (subview.replaceSubviewById(id, replacement)) {
            return true
        }
    }
    return false
}

internal fun Wireframe.Frame.Scene.Window.View.Skeleton.toJSONObject(): JSONObject {
    // A GENERAL type maps to null, so its type key is left out of the JSON.
    val typePayload: String? = when (type) {
        Scene.Window.View.Skeleton.Type.GENERAL -> null
        Scene.Window.View.Skeleton.Type.TEXT -> "text"
    }

    // colors are serialized column by column
    val colorsJson = JSONArray()
    // The outer array is indexed by x, and each inner array holds that column's colors from y = 0
    // upward.
    for (x in 0 until colors.width) {
        val column = JSONArray()
        colorsJson.put(column)
        for (y in 0 until colors.height) {
            column.put(colors.get(x, y).toArgbHexString())
        }
    }

    // A radius of 0 is omitted. Non-null flags with a null shadow come out as an empty object.
    return JSONObject()
        .put("type", typePayload)
        .put("colors", colorsJson)
        .put("radius", radius.takeIf { it != 0 })
        .put("rect", rect.toJSON())
        .put("clipRect", clipRect?.toJSON())
        .put("flags", flags?.let { skeletonFlags ->
            JSONObject()
                .put("shadow", when (skeletonFlags.shadow) {
                    Scene.Window.View.Skeleton.Flags.Shadow.LIGHT -> "light"
                    Scene.Window.View.Skeleton.Flags.Shadow.DARK -> "dark"
                    null -> null
                })
        })
}

internal fun Wireframe.Frame.Scene.Window.View.toJSONObject(): JSONObject {
    // View type codes start at 1. A null type leaves out the key.
    val typeJsonInt: Int? = when (type) {
        Scene.Window.View.Type.TEXT -> 1
        Scene.Window.View.Type.IMAGE -> 2
        Scene.Window.View.Type.AREA -> 3
        Scene.Window.View.Type.DIMMING -> 4
        Scene.Window.View.Type.VISUAL_EFFECT -> 5
        Scene.Window.View.Type.WEB_VIEW -> 6
        Scene.Window.View.Type.MAP -> 7
        Scene.Window.View.Type.TAP_BAR -> 8
        Scene.Window.View.Type.POPOVER -> 9
        Scene.Window.View.Type.DATE_PICKER -> 10
        Scene.Window.View.Type.TIME_PICKER -> 11
        Scene.Window.View.Type.PROGRESS -> 12
        Scene.Window.View.Type.SPINNING_WHEEL -> 13
        Scene.Window.View.Type.VIDEO -> 14
        Scene.Window.View.Type.SURFACE -> 15
        Scene.Window.View.Type.BUTTON -> 16
        Scene.Window.View.Type.SPINNER -> 17
        Scene.Window.View.Type.AD -> 18
        Scene.Window.View.Type.CHIP -> 19
        null -> null
    }

    // focus is written only when true, and alpha is left out when it is exactly 1f.
    return JSONObject()
        .put("id", id)
        .put("name", name)
        .put("typename", typename)
        .put("rect", rect.toJSON())
        .put("type", typeJsonInt)
        .put("focus", hasFocus.takeIf { it })
        .put("offset", offset?.let { JSONObject().put("x", it.x).put("y", it.y) })
        .put("alpha", alpha.takeIf { it != 1f })
        .put("skeletons", skeletons?.mapToJsonArray { it.toJSONObject() })
        .put("foregroundSkeletons", foregroundSkeletons?.mapToJsonArray { it.toJSONObject() })
        .put("subviews", subviews?.mapToJsonArray { it.toJSONObject() })
}

/**
 * Only the window id is written, not its instanceId. This is reached through Scene.toJSONObject.
 */
private fun Wireframe.Frame.Scene.Window.toJSONObject(): JSONObject {
    return JSONObject()
        .put("id", id)
        .put("rect", rect.toJSON())
        .put("skeletons", skeletons?.mapToJsonArray { it.toJSONObject() })
        .put("subviews", subviews?.mapToJsonArray { it.toJSONObject() })
}
