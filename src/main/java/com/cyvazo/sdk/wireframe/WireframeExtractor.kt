package com.cyvazo.sdk.wireframe

import com.cyvazo.sdk.wireframe.model.SensitivityDeterminer

/**
 * Describes the view tree of a screen as a wireframe; the SDK's initialization hands it the rule for
 * sensitive views. (Its view descriptors are the capture part's.)
 */
internal object WireframeExtractor {
    var sensitivityDeterminer: SensitivityDeterminer? = null
}
