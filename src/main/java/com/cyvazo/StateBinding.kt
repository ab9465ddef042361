package com.cyvazo

/** Represents a pair of a preference holder and it's corresponding state container.
 *
 * @param PreferenceType type of the underlying preference of the holder
 * @param InnerType type of the holder state
 * @param StateType outer container type exposed to the user of the binding
 */
internal interface StateBinding<PreferenceType, InnerType : Any, StateType>
    : PreferenceHolder<PreferenceType, StateType>,
    StateContainer<InnerType, StateType>
