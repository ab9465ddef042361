/*
 * Serializable Component subtype with no fields of its own, tagged "page_control" when serialized.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("page_control")
class PageControl : Component()
