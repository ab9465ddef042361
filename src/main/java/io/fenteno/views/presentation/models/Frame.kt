/*
 * Declares the ParentComponent subclass that kotlinx.serialization decodes under the serial name
 * "zstack"; it adds no members of its own.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("zstack")
class Frame : ParentComponent()
