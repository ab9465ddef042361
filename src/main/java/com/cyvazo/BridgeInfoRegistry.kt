/*
 * Keeps the most recent framework info reported by any bridge in a shared companion field.
 * Creating an instance registers a listener with BridgeManager, and the listener asks each newly
 * added bridge for its info asynchronously.
 */
package com.cyvazo

import com.cyvazo.sdk.bridge.BridgeManager
import com.cyvazo.sdk.bridge.model.BridgeFrameworkInfo
import com.cyvazo.sdk.bridge.model.BridgeInterface

class BridgeInfoRegistry {

    init {
        BridgeManager.listeners.add(BridgeListener())
    }

    companion object {
        /**
         * Shared by all instances and stays null until a bridge's callback delivers its info; a
         * later callback overwrites an earlier value.
         */
        var frameworkInfo: BridgeFrameworkInfo? = null
    }

    private class BridgeListener : BridgeManager.Listener {

        override fun onBridgeInterfaceAdded(bridge: BridgeInterface) {
            bridge.obtainFrameworkInfo { bridgeFrameworkInfo ->
                frameworkInfo = bridgeFrameworkInfo
            }
        }

    }

}
