/*
 * Declares a state provider that also gets and sets one nullable preference value.
 */
package com.cyvazo

internal interface PreferenceHolder<PreferenceType, StateType> :
    StateProvider<StateType> {

    fun getPreference(): PreferenceType?
    fun setPreference(preference: PreferenceType?)
}
