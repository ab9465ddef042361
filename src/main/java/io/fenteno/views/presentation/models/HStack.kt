/*
 * Declares the Stack subclass that kotlinx.serialization decodes under the serial name "hstack";
 * it adds no members.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("hstack")
class HStack : Stack()
