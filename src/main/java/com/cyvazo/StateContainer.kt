package com.cyvazo

/**
 * Container of a state.
 *
 * @param StateType The type of the state provided by [StateProvider].
 */
interface StateContainer<InnerType : Any, StateType> : StateProvider<StateType>
