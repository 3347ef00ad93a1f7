package com.meldavel.zumotrack.data.entity

/**
 * Points default to measured, not estimated; tripId ties each point to its Trip.
 */
data class TrackPoint(
    val id: Long = 0,
    val tripId: Long,
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val accuracy: Float,
    val isEstimatedFromPrevious: Boolean = false
)
