/*
 * Builds the shared kotlinx.serialization Json used to decode presentation payloads. It registers
 * the Component subclasses so that polymorphic Component fields resolve to the concrete view
 * models.
 */
package io.fenteno.network

import io.fenteno.views.presentation.models.Carousel
import io.fenteno.views.presentation.models.Component
import io.fenteno.views.presentation.models.Frame
import io.fenteno.views.presentation.models.HStack
import io.fenteno.views.presentation.models.Image
import io.fenteno.views.presentation.models.Label
import io.fenteno.views.presentation.models.Lottie
import io.fenteno.views.presentation.models.PageControl
import io.fenteno.views.presentation.models.Scroll
import io.fenteno.views.presentation.models.Separator
import io.fenteno.views.presentation.models.Spacer
import io.fenteno.views.presentation.models.VStack
import io.fenteno.views.presentation.models.Video
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass

object PLYJsonProvider {
    /**
     * Only these twelve subclasses can be decoded as Component. Any other type tag in the payload
     * makes decoding fail.
     */
    internal val module = SerializersModule {
        polymorphic(Component::class) {
            subclass(Spacer.serializer())
            subclass(Separator.serializer())
            subclass(Label.serializer())
            subclass(HStack.serializer())
            subclass(VStack.serializer())
            subclass(Image.serializer())
            subclass(Video.serializer())
            subclass(Frame.serializer())
            subclass(Lottie.serializer())
            subclass(PageControl.serializer())
            subclass(Carousel.serializer())
            subclass(Scroll.serializer())
        }
    }
    /**
     * Unknown keys are ignored, and coerceInputValues swaps invalid or null input for a property's
     * default. With useArrayPolymorphism false, the type tag sits inside the JSON object.
     * explicitNulls false leaves null properties out when encoding and reads missing nullable
     * fields as null.
     */
    val json = Json {
        isLenient = true
        ignoreUnknownKeys = true
        serializersModule = module
        coerceInputValues = true
        useArrayPolymorphism = false
        encodeDefaults = true
        explicitNulls = false
    }
}
