/*
 * Emits Loaded on the view model's _state, suspending until emit returns.
 */
package io.fenteno.views.presentation

internal suspend fun PLYPresentationViewModel.emitLoadedState() = _state.emit(PresentationViewState.Loaded)
