package io.fenteno.ext

/**
 * States a presentation component is styled for; value is the key of its style.
 */
enum class ComponentState(val value: String) {
    normal("normal"),
    selected("selected"),
    highlighted("highlighted"),
    focused("focused"),
    loading("loading")
}
