package com.fentavio.storyly.data

import com.fentavio.storyly.StoryGroupType
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildClassSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * A story group and its stories. The companion reads a group from its JSON (name, type by its
 * custom name, stories); a type that is not known gives null.
 */
internal class StoryGroup(
    val name: String?,
    val type: StoryGroupType?,
    val stories: List<Story>
) {
    companion object : DeserializationStrategy<StoryGroup> {
        override val descriptor: SerialDescriptor = buildClassSerialDescriptor("StoryGroup")

        override fun deserialize(decoder: Decoder): StoryGroup {
            val json = (decoder as JsonDecoder).decodeJsonElement().jsonObject
            val type = json["type"]?.jsonPrimitive?.contentOrNull
            return StoryGroup(
                name = json["name"]?.jsonPrimitive?.contentOrNull,
                type = StoryGroupType.values().firstOrNull { it.customName == type },
                stories = json["stories"]?.jsonArray?.map { Story() } ?: emptyList()
            )
        }
    }
}
