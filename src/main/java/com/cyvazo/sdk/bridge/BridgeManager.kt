package com.cyvazo.sdk.bridge

import com.cyvazo.sdk.bridge.model.BridgeInterface
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Where a framework bridge (a cross-platform wrapper of the SDK) makes itself known.
 */
internal object BridgeManager {
    val listeners: MutableSet<Listener> = CopyOnWriteArraySet()

    interface Listener {
        fun onBridgeInterfaceAdded(bridge: BridgeInterface)
    }
}
