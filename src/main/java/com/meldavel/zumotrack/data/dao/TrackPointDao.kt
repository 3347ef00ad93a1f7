package com.meldavel.zumotrack.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.meldavel.zumotrack.data.entity.TrackPoint
import kotlinx.coroutines.flow.Flow

@Dao
interface TrackPointDao {
    @Query("SELECT * FROM track_points WHERE tripId = :tripId ORDER BY timestamp ASC, id ASC")
    fun getTrackPointsForTrip(tripId: Long): Flow<List<TrackPoint>>

    @Query("SELECT * FROM track_points WHERE tripId = :tripId ORDER BY timestamp DESC, id DESC LIMIT 1")
    suspend fun getLastTrackPointForTrip(tripId: Long): TrackPoint?

    @Insert
    suspend fun insertTrackPoint(point: TrackPoint): Long
}
