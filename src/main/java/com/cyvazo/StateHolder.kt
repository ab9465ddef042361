/*
 * Holds a state that starts at defaultState; JvmName exposes its accessors as currentState.
 */
package com.cyvazo

internal abstract class StateHolder<StateType>(protected val defaultState: StateType) :
    StateProvider<StateType> {
    @get:JvmName("currentState")
    @set:JvmName("currentState")
    protected var state: StateType = defaultState

    override fun getState(): StateType = state
}
