/*
 * Room entity for one trip; new trips default to active, unpaused, started at construction time,
 * with zero distance.
 */
package com.meldavel.zumotrack.data.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "trips")
data class Trip(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
    val startTimestamp: Long = System.currentTimeMillis(),
    val endTimestamp: Long? = null,
    val isActive: Boolean = true,
    val totalDistanceMeters: Double = 0.0,
    val isPaused: Boolean = false
)
