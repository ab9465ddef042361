package com.cyvazo

import com.cyvazo.android.core.video.annotation.RenderingMode
import com.cyvazo.sdk.interactions.Interactions
import com.cyvazo.sdk.interactions.model.Interaction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PreferencesTest {

    @Test
    fun preferencesReadBackInTheState() {
        val smartlook = CyvazoTestSupport.fresh(RenderingMode.NATIVE)
        smartlook.preferences.frameRate = 5
        assertEquals(5, smartlook.preferences.frameRate)
        assertEquals(5, smartlook.state.frameRate)
        assertEquals(RenderingMode.NATIVE, smartlook.state.renderingMode)
        smartlook.preferences.renderingMode = RenderingMode.NO_RENDERING
        assertEquals(RenderingMode.NO_RENDERING, smartlook.state.renderingMode)
        assertEquals(CyvazoTestSupport.PROJECT_KEY, smartlook.state.projectKey)
    }

    @Test
    fun frameRateOutsideOneToTenKeepsTheLastValidOne() {
        val smartlook = CyvazoTestSupport.fresh()
        smartlook.preferences.frameRate = 4
        smartlook.preferences.frameRate = 30
        assertEquals(4, smartlook.state.frameRate)
    }

    @Test
    fun trackingFlagsEnableTheirEventsAndInteractions() {
        val smartlook = CyvazoTestSupport.fresh()
        val tracking = smartlook.preferences.eventTracking
        tracking.enableAll()
        tracking.navigation.isActivityEnabled = false
        assertFalse(smartlook.state.eventTracking.navigation.isActivityEnabled)
        assertTrue(smartlook.state.eventTracking.navigation.isFragmentEnabled)

        tracking.interaction.isSelectorEnabled = false
        assertFalse(Interactions.allowedInteractions.contains(Interaction.Touch.Gesture.Tap::class))
        assertTrue(Interactions.allowedInteractions.contains(Interaction.Touch.Gesture.RageTap::class))

        tracking.interaction.disableAll()
        assertEquals(setOf(Interaction.PhoneButton::class), Interactions.allowedInteractions.toSet())
    }

    @Test
    fun projectKeyMustBeValidAndCannotBeReplaced() {
        val smartlook = CyvazoTestSupport.fresh()
        smartlook.reset()
        smartlook.preferences.projectKey = "short"
        assertNull(smartlook.state.projectKey)
        smartlook.preferences.projectKey = "0123456789abcdef0123456789abcdef0123456!"
        assertNull(smartlook.state.projectKey)

        smartlook.preferences.projectKey = CyvazoTestSupport.PROJECT_KEY
        smartlook.preferences.projectKey = "ffffffffffffffffffffffffffffffffffffffff"
        assertEquals(CyvazoTestSupport.PROJECT_KEY, smartlook.state.projectKey)
    }
}
