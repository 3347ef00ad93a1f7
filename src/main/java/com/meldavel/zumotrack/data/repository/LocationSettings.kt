/*
 * Singleton of mutable location-request settings; updateFromInterval resets all four from one
 * sampling interval, and calculateGapThresholdMillis derives its gap limit from the current
 * interval.
 */
package com.meldavel.zumotrack.data.repository

import com.google.android.gms.location.Priority

object LocationSettings {
    var trackingIntervalMillis: Long = 60000L
    var minUpdateIntervalMillis: Long = 30000L
    var minUpdateDistanceMeters: Float = 50f
    var locationPriority: Int = Priority.PRIORITY_HIGH_ACCURACY

    // Gap threshold = max(10 minutes, 5x sampling interval).
    fun calculateGapThresholdMillis(): Long {
        return maxOf(10L * 60 * 1000, 5L * trackingIntervalMillis)
    }

    fun updateFromInterval(intervalMs: Long) {
        trackingIntervalMillis = intervalMs
        // For example, 15000 ms gives max(10000, 7500) = 10000.
        minUpdateIntervalMillis = maxOf(10000L, intervalMs / 2)
        minUpdateDistanceMeters = 50f
        locationPriority = Priority.PRIORITY_HIGH_ACCURACY
    }
}
