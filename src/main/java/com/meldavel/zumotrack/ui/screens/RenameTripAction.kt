package com.meldavel.zumotrack.ui.screens

import androidx.compose.runtime.MutableState
import com.meldavel.zumotrack.data.entity.Trip
import com.meldavel.zumotrack.data.repository.TripRepository

/**
 * Renames the active trip using the value held in [tripRenameInput] and dismisses
 * the dialog.
 */
internal suspend fun renameTrip(
    tripRepository: TripRepository,
    currentActive: Trip,
    tripRenameInput: MutableState<String>,
    showRenameTripDialog: MutableState<Boolean>
) {
    tripRepository.updateTripName(
        currentActive.id,
        tripRenameInput.value
    )
    // This runs only after the update returns. If the update throws, the dialog stays open.
    showRenameTripDialog.value = false
}
