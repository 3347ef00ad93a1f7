package com.meldavel.zumotrack.ui.screens

import android.content.Context
import com.meldavel.zumotrack.data.repository.LocationSettings
import com.meldavel.zumotrack.data.repository.TripRepository
import com.meldavel.zumotrack.service.TrackingService

/**
 * Registers a new trip and starts GPS tracking.
 *
 * Steps:
 *  1. Apply the saved tracking interval to [LocationSettings].
 *  2. Insert the trip with [tripNameInput].
 *  3. Pass the new tripId to TrackingService so it knows where to store data.
 */
internal suspend fun createAndStartTracking(
    savedInterval: Long,
    tripRepository: TripRepository,
    tripNameInput: String,
    context: Context
) {
    // Apply the current interval setting before starting a new service session
    LocationSettings.updateFromInterval(savedInterval)
    // createTrip returns the new trip's id.
    val tripId = tripRepository.createTrip(tripNameInput)
    // The service starts only after the insert succeeds, so it is never given an id for an unsaved
    // trip.
    TrackingService.startTracking(context, tripId)
}
