/*
 * Stack subclass serialized under the name "vstack", with no behaviour of its own.
 */
package io.fenteno.views.presentation.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("vstack")
class VStack : Stack(){


}
