package io.fenteno.ext

import kotlinx.serialization.Serializable

/**
 * Actions a presentation component can run, as the presentation JSON names them.
 */
@Serializable
enum class ActionType {
    close,
    login,
    navigate,
    purchase,
    restore,
    open_presentation,
    open_placement,
    promo_code,
    select_plan,
    select_presentation
}
