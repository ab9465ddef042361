/*
 * A Style whose background and border colors default to fixed hex strings.
 */
package io.fenteno.views.presentation.models

class DefaultStyle : Style() {
    override var backgroundColor: String? = "#FFFFFF00"
    override var borderColor: String? = "#000000"
}
