package com.meldavel.zumotrack.ui.screens

import android.content.Context
import com.meldavel.zumotrack.data.entity.Trip
import com.meldavel.zumotrack.data.repository.TripRepository
import com.meldavel.zumotrack.service.TrackingService

/**
 * Pauses the active trip and stops the GPS tracking service.
 */
internal suspend fun pauseAndStopTracking(
    tripRepository: TripRepository,
    currentTrip: Trip,
    context: Context
) {
    tripRepository.pauseTrip(currentTrip.id)
    // The service stops only after pauseTrip returns. If pausing throws, tracking keeps running.
    TrackingService.stopTracking(context)
}
