/*
 * Stores trips and their GPS track points through DAOs from AppDatabase, and filters raw locations
 * before they become points. Trip lifecycle calls (create, rename, pause, resume, finish, delete)
 * and the read queries pass straight to the DAOs. processAndRecordLocation reads the trip's last
 * stored point, rejects or accepts the new fix, inserts a TrackPoint and adds the accepted step to
 * the trip's running total distance. A Mutex runs that read-insert-update sequence one call at a
 * time within a repository instance.
 */
package com.meldavel.zumotrack.data.repository

import android.content.Context
import android.location.Location
import android.util.Log
import com.meldavel.zumotrack.data.dao.TrackPointDao
import com.meldavel.zumotrack.data.dao.TripDao
import com.meldavel.zumotrack.data.db.AppDatabase
import com.meldavel.zumotrack.data.entity.TrackPoint
import com.meldavel.zumotrack.data.entity.Trip
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class TripRepository(context: Context) {
    companion object {
        const val DEBUG_TAG = "ZumoTrackDebug"
    }

    private val db = AppDatabase.getDatabase(context)
    private val tripDao = db.tripDao()
    private val trackPointDao = db.trackPointDao()

    /**
     * Held only by processAndRecordLocation, so two fixes arriving together cannot both read the
     * same last point and total and then both add their step.
     */
    private val locationMutex = Mutex()

    /**
     * If an active trip already exists, its id is returned and the name argument is ignored, so
     * this call never starts a second active trip. A blank name becomes "Trip " plus today's date
     * in dd.MM.yyyy form.
     */
    suspend fun createTrip(name: String): Long {
        val existingTrip = tripDao.getActiveTrip()
        if (existingTrip != null) {
            Log.d(DEBUG_TAG, "Active trip id=${existingTrip.id} already exists. Returning existing trip ID.")
            return existingTrip.id
        }
        
        val sdf = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
        val finalName = if (name.isBlank()) "Trip ${sdf.format(Date())}" else name
        val trip = Trip(
            name = finalName,
            startTimestamp = System.currentTimeMillis(),
            isActive = true,
            totalDistanceMeters = 0.0
        )
        val id = tripDao.insertTrip(trip)
        Log.d(DEBUG_TAG, "Created new active trip id=$id, name='${trip.name}'")
        return id
    }

    suspend fun updateTripName(tripId: Long, name: String) {
        // Blank names are dropped without any write; any other name is stored trimmed.
        if (name.isBlank()) return
        tripDao.updateTripName(tripId, name.trim())
        Log.d(DEBUG_TAG, "Updated trip name for tripId=$tripId to '${name.trim()}'")
    }

    suspend fun getActiveTrip(): Trip? {
        return tripDao.getActiveTrip()
    }

    fun getActiveTripFlow(): Flow<Trip?> {
        return tripDao.getActiveTripFlow()
    }

    suspend fun getTripById(tripId: Long): Trip? {
        return tripDao.getTripById(tripId)
    }

    fun getTripByIdFlow(tripId: Long): Flow<Trip?> {
        return tripDao.getTripByIdFlow(tripId)
    }

    suspend fun pauseTrip(tripId: Long) {
        Log.d(DEBUG_TAG, "Pausing trip id=$tripId")
        tripDao.pauseTrip(tripId)
    }

    suspend fun resumeTrip(tripId: Long) {
        Log.d(DEBUG_TAG, "Resuming trip id=$tripId")
        tripDao.resumeTrip(tripId)
    }

    /**
     * The finish time is the device's current wall-clock time at this call.
     */
    suspend fun finishTrip(tripId: Long) {
        Log.d(DEBUG_TAG, "Finishing trip id=$tripId")
        tripDao.finishTrip(tripId, System.currentTimeMillis())
    }

    fun getCompletedTrips(): Flow<List<Trip>> {
        return tripDao.getCompletedTrips()
    }

    fun getTrackPointsForTrip(tripId: Long): Flow<List<TrackPoint>> {
        return trackPointDao.getTrackPointsForTrip(tripId)
    }

    suspend fun deleteTrip(tripId: Long) {
        tripDao.deleteTripById(tripId)
    }

    /**
     * Returns null when the fix is rejected, otherwise the stored point with its generated id. The
     * accuracy check and the (0.0, 0.0) check run before any database read.
     */
    suspend fun processAndRecordLocation(location: Location, tripId: Long): TrackPoint? {
        locationMutex.withLock {
            // Accuracy gate: reject weak locations > 100m
            if (location.accuracy > 100f) {
                Log.d(DEBUG_TAG, "Location REJECTED for tripId=$tripId: Accuracy (${location.accuracy}m) > 100m")
                return null
            }

            // Additional Guardrail: Reject obviously fake/default coordinates (0.0, 0.0)
            if (location.latitude == 0.0 && location.longitude == 0.0) {
                Log.d(DEBUG_TAG, "Location REJECTED for tripId=$tripId: Invalid coordinates (0.0, 0.0)")
                return null
            }

            // Null on the trip's first accepted fix; then distance stays 0.0 and the point is
            // stored without the duplicate check.
            val lastPoint = trackPointDao.getLastTrackPointForTrip(tripId)

            val freshnessThreshold = LocationSettings.calculateGapThresholdMillis()
            var distance = 0.0

            if (lastPoint != null) {
                val results = FloatArray(1)
                Location.distanceBetween(
                    lastPoint.latitude, lastPoint.longitude,
                    location.latitude, location.longitude,
                    results
                )
                distance = results[0].toDouble()

                // 1. Freshness & Distance Filter
                val timeDelta = location.time - lastPoint.timestamp
                // Both conditions must hold to drop the fix. For example, a fix 6 m from the last
                // point and 12 s later is discarded, while one 6 m away and 45 s later passes on.
                if (distance < 10.0 && timeDelta < 30_000L) {
                    Log.d(DEBUG_TAG, "Location REJECTED as duplicate for tripId=$tripId: distance ${String.format("%.1f", distance)}m < 10m and timeDelta ${timeDelta}ms < 30s")
                    return null
                }

                // 2. Distance Noise Filter (< 10m treated as stationary noise)
                if (distance < 10.0) {
                    // Such a fix is still stored as a point, but its step adds nothing to the trip
                    // total, so small jitter over a long stop does not build up distance.
                    Log.d(DEBUG_TAG, "Distance ${String.format("%.1f", distance)}m ignored as stationary jitter (< 10m)")
                    distance = 0.0 // Ignore noise in accumulation
                }
            }

            Log.d(DEBUG_TAG, "Location ACCEPTED for tripId=$tripId: Lat=${location.latitude}, Lng=${location.longitude}, Acc=${location.accuracy}m, Time=${location.time}")
            // The flag only marks a point that follows a gap longer than the LocationSettings
            // threshold; its distance is still added to the total as usual.
            val isEstimatedDistance = lastPoint != null &&
                    (location.time - lastPoint.timestamp) > freshnessThreshold

            if (isEstimatedDistance) {
                Log.d(DEBUG_TAG, "Location point marked as ESTIMATED from previous gap for tripId=$tripId")
            }

            val trackPoint = TrackPoint(
                tripId = tripId,
                latitude = location.latitude,
                longitude = location.longitude,
                timestamp = location.time,
                accuracy = location.accuracy,
                isEstimatedFromPrevious = isEstimatedDistance
            )
            val id = trackPointDao.insertTrackPoint(trackPoint)
            Log.d(DEBUG_TAG, "TrackPoint WRITTEN to Room: id=$id for tripId=$tripId (isEstimated=$isEstimatedDistance)")

            // The total is read and rewritten only for steps of 10 m or more. For example, 1200.0
            // m plus a 35.5 m step stores 1235.5 m. If the trip row is gone, the point stays
            // inserted and the total is not touched.
            if (distance > 0.0) {
                val trip = tripDao.getTripById(tripId)
                if (trip != null) {
                    val newTotalDistance = trip.totalDistanceMeters + distance
                    tripDao.updateTripTotalDistance(tripId, newTotalDistance)
                    Log.d(DEBUG_TAG, "Trip total distance UPDATED for tripId=$tripId: +${distance}m -> newTotal=${newTotalDistance}m")
                }
            }
            // The copy carries the row id returned by the insert back to the caller.
            return trackPoint.copy(id = id)
        }
    }

}
