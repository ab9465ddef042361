package com.cyvazo

/**
 * state starts as defaultState, and only subclasses can reassign it.
 */
internal abstract class StateHolder<StateType>(protected val defaultState: StateType) :
    StateProvider<StateType> {
    override var state: StateType = defaultState
        protected set
}
