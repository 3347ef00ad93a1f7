package com.meldavel.zumotrack.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction
import com.meldavel.zumotrack.data.entity.Trip
import kotlinx.coroutines.flow.Flow

@Dao
abstract class TripDao {
    @Query("SELECT * FROM trips WHERE isActive = 1 ORDER BY startTimestamp DESC LIMIT 1")
    abstract suspend fun getActiveTrip(): Trip?

    @Query("SELECT * FROM trips WHERE isActive = 1 ORDER BY startTimestamp DESC LIMIT 1")
    abstract fun getActiveTripFlow(): Flow<Trip?>

    @Insert
    abstract suspend fun insertTrip(trip: Trip): Long

    @Query("UPDATE trips SET name = :name WHERE id = :tripId")
    abstract suspend fun updateTripName(tripId: Long, name: String)

    @Query("SELECT * FROM trips WHERE id = :tripId")
    abstract suspend fun getTripById(tripId: Long): Trip?

    @Query("SELECT * FROM trips WHERE id = :tripId")
    abstract fun getTripByIdFlow(tripId: Long): Flow<Trip?>

    @Query("UPDATE trips SET isPaused = 1 WHERE id = :tripId")
    abstract suspend fun pauseTrip(tripId: Long)

    @Query("UPDATE trips SET isPaused = 0 WHERE id = :tripId")
    abstract suspend fun resumeTrip(tripId: Long)

    @Query("UPDATE trips SET isActive = 0, isPaused = 0, endTimestamp = :endTimestamp WHERE id = :tripId")
    abstract suspend fun finishTrip(tripId: Long, endTimestamp: Long)

    @Query("SELECT * FROM trips WHERE isActive = 0 ORDER BY startTimestamp DESC")
    abstract fun getCompletedTrips(): Flow<List<Trip>>

    @Query("UPDATE trips SET totalDistanceMeters = :meters WHERE id = :tripId")
    abstract suspend fun updateTripTotalDistance(tripId: Long, meters: Double)

    @Query("DELETE FROM track_points WHERE tripId = :tripId")
    protected abstract suspend fun deleteTrackPointsForTrip(tripId: Long)

    @Query("DELETE FROM trips WHERE id = :tripId")
    protected abstract suspend fun deleteTripRow(tripId: Long)

    /** A trip's points go with it, in one transaction. */
    @Transaction
    open suspend fun deleteTripById(tripId: Long) {
        deleteTrackPointsForTrip(tripId)
        deleteTripRow(tripId)
    }
}
