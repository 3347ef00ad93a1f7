package com.meldavel.zumotrack.ui.screens

import android.content.Context
import com.meldavel.zumotrack.data.entity.Trip
import com.meldavel.zumotrack.data.repository.LocationSettings
import com.meldavel.zumotrack.data.repository.TripRepository
import com.meldavel.zumotrack.service.TrackingService

/** Resumes a paused trip and immediately restarts the GPS tracking service. */
internal suspend fun resumeAndStartTracking(
    tripRepository: TripRepository,
    currentTrip: Trip,
    savedInterval: Long,
    context: Context
) {
    // The trip is resumed in storage before the service starts. If this throws, tracking never
    // restarts.
    tripRepository.resumeTrip(currentTrip.id)
    // Apply the current interval setting before starting
    LocationSettings.updateFromInterval(savedInterval)
    // The service receives the trip id to store new data under.
    TrackingService.startTracking(context, currentTrip.id)
}
