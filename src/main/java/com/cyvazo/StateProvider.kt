package com.cyvazo

/**
 * Provides a state.
 */
interface StateProvider<StateType> {
    fun getState(): StateType
}
