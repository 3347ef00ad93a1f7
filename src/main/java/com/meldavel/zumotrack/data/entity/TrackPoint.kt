/*
 * Room entity holding one location sample, tied to its trip by tripId.
 */
package com.meldavel.zumotrack.data.entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Index on tripId speeds queries that filter points by trip.
 */
@Entity(tableName = "track_points", indices = [Index("tripId")])
data class TrackPoint(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val tripId: Long,
    val latitude: Double,
    val longitude: Double,
    val timestamp: Long,
    val accuracy: Float,
    val isEstimatedFromPrevious: Boolean = false
)
