/*
 * Saves the current rename input as the trip's new name, then sets the pending-rename state to
 * null.
 */
package com.meldavel.zumotrack.ui.screens

import androidx.compose.runtime.MutableState
import com.meldavel.zumotrack.data.entity.Trip
import com.meldavel.zumotrack.data.repository.TripRepository

internal suspend fun renameTripAndClose(
    repository: TripRepository,
    renameTarget: Trip,
    renameInput: MutableState<String>,
    tripToRename: MutableState<Trip?>,
) {
    // The new name is whatever renameInput holds when the call reaches this line.
    repository.updateTripName(renameTarget.id, getRenameInput(renameInput))
    // Skipped if updateTripName throws, which leaves the rename target set.
    setTripToRename(tripToRename, null)
}
