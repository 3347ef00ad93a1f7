/*
 * Deletes the trip by id through the repository, then sets the pending-delete state to null.
 */
package com.meldavel.zumotrack.ui.screens

import androidx.compose.runtime.MutableState
import com.meldavel.zumotrack.data.entity.Trip
import com.meldavel.zumotrack.data.repository.TripRepository

internal suspend fun deleteTripAndClose(
    repository: TripRepository,
    deleteTarget: Trip,
    tripToDelete: MutableState<Trip?>,
) {
    repository.deleteTrip(deleteTarget.id)
    // Runs only after deleteTrip returns; if it throws, the pending-delete state keeps its trip.
    setTripToDelete(tripToDelete, null)
}
