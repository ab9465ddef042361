/*
 * Sealed, serializable base for stack components that adds nothing beyond ParentComponent.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.Serializable

@Serializable
sealed class Stack : ParentComponent() {

}
