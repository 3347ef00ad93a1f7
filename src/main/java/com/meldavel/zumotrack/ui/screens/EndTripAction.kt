package com.meldavel.zumotrack.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.meldavel.zumotrack.data.entity.Trip
import com.meldavel.zumotrack.data.repository.TripRepository
import com.meldavel.zumotrack.service.TrackingService

/**
 * Handles the "End Track" flow: hides the dialog, stops the [TrackingService], and finishes
 * the active trip in the database. When [currentTrip] is null only the dialog is hidden.
 */
internal suspend fun endTrip(
    currentTrip: Trip?,
    context: Context,
    tripRepository: TripRepository,
    showEndTripDialog: MutableState<Boolean>
) {
    // The dialog is hidden first, so it closes even when no trip is active.
    showEndTripDialog.value = false
    currentTrip?.let {
        TrackingService.stopTracking(context)
        // The service is stopped before the trip is finished in the database.
        tripRepository.finishTrip(it.id)
    }
}
