/*
 * Suspends while resetting the store manager's shared state to State.Empty.
 */
package io.fenteno.views.presentation

import io.fenteno.ext.State
import io.fenteno.managers.PLYStoreManager

internal suspend fun clearStoreState() = PLYStoreManager.updateState(State.Empty)
