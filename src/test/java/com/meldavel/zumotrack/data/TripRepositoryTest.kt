/*
 * Checks TripRepository against the Robolectric database: naming of new trips, the active trip's
 * lifecycle, the scope of deletion, and the filtering and distance rules for recorded fixes. Each
 * test builds the repository lazily and drops the singletons afterwards.
 */
package com.meldavel.zumotrack.data

import android.location.Location
import com.meldavel.zumotrack.app
import com.meldavel.zumotrack.data.repository.LocationSettings
import com.meldavel.zumotrack.data.repository.TripRepository
import com.meldavel.zumotrack.fix
import com.meldavel.zumotrack.resetSingletons
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripRepositoryTest {
    private val repository by lazy { TripRepository(app) }

    @After
    fun tearDown() = resetSingletons()

    private suspend fun total(tripId: Long) = repository.getTripById(tripId)!!.totalDistanceMeters

    /**
     * Computed with Location.distanceBetween, whose first result entry is the distance in metres;
     * 0.001° of latitude here is about 111 m.
     */
    private fun meters(fromLatitude: Double, toLatitude: Double) =
        FloatArray(1).also { Location.distanceBetween(fromLatitude, 11.0, toLatitude, 11.0, it) }[0].toDouble()

    @Test
    fun blankNameGetsTheDateAndASecondCreateReturnsTheActiveTrip() = runBlocking {
        // A blank name becomes "Trip " plus today's date in dd.MM.yyyy; creating again while that
        // trip is active returns its id instead of a new one.
        val id = repository.createTrip("  ")
        val today = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(Date())
        assertEquals("Trip $today", repository.getTripById(id)!!.name)
        assertEquals(id, repository.createTrip("Second"))
    }

    @Test
    fun renamePauseResumeAndFinish() = runBlocking {
        val id = repository.createTrip("Ride")
        // Names are trimmed, and a blank rename keeps the previous name.
        repository.updateTripName(id, "  Evening ride ")
        repository.updateTripName(id, "   ")
        assertEquals("Evening ride", repository.getTripById(id)!!.name)
        repository.pauseTrip(id)
        assertTrue(repository.getActiveTrip()!!.isPaused)
        repository.resumeTrip(id)
        assertFalse(repository.getActiveTrip()!!.isPaused)
        // Finishing from a paused state clears both flags and sets the end time.
        repository.pauseTrip(id)
        repository.finishTrip(id)
        val finished = repository.getTripById(id)!!
        assertFalse(finished.isActive || finished.isPaused)
        assertNotNull(finished.endTimestamp)
        assertNull(repository.getActiveTrip())
        assertEquals(listOf(id), repository.getCompletedTrips().first().map { it.id })
    }

    @Test
    fun deleteTakesTheTripsPointsOnly() = runBlocking {
        val deleted = repository.createTrip("Deleted")
        repository.processAndRecordLocation(fix(48.0, 11.0, 1_000), deleted)
        // The first trip is finished so that the next createTrip makes a new trip rather than
        // returning the active one.
        repository.finishTrip(deleted)
        val kept = repository.createTrip("Kept")
        repository.processAndRecordLocation(fix(48.0, 11.0, 1_000), kept)
        repository.deleteTrip(deleted)
        assertNull(repository.getTripById(deleted))
        assertTrue(repository.getTrackPointsForTrip(deleted).first().isEmpty())
        assertEquals(1, repository.getTrackPointsForTrip(kept).first().size)
    }

    @Test
    fun recordingRejectsBadFixesDropsDuplicatesAndAddsDistance() = runBlocking {
        // LocationSettings is shared state, so the interval is pinned at 60 s before recording.
        LocationSettings.updateFromInterval(60_000L)
        val id = repository.createTrip("Route")
        val t0 = 1_700_000_000_000L
        // A fix with 150 m accuracy and a fix at 0,0 are both refused.
        assertNull(repository.processAndRecordLocation(fix(48.0, 11.0, t0, accuracy = 150f), id))
        assertNull(repository.processAndRecordLocation(fix(0.0, 0.0, t0), id))
        assertNotNull(repository.processAndRecordLocation(fix(48.0, 11.0, t0), id))
        // Under 10 m: dropped within 30 s, stored after it but adding 0 m.
        assertNull(repository.processAndRecordLocation(fix(48.00001, 11.0, t0 + 5_000), id))
        assertNotNull(repository.processAndRecordLocation(fix(48.00005, 11.0, t0 + 40_000), id))
        assertEquals(0.0, total(id), 0.0)

        // From 48.00005 to 48.001 is about 106 m, and all of it goes into the total.
        val moved = repository.processAndRecordLocation(fix(48.001, 11.0, t0 + 100_000), id)!!
        assertFalse(moved.isEstimatedFromPrevious)
        assertEquals(meters(48.00005, 48.001), total(id), 0.01)
        // After more than the 10 minute gap threshold the point is marked, its distance still added.
        val late = repository.processAndRecordLocation(fix(48.002, 11.0, t0 + 700_001), id)!!
        assertTrue(late.isEstimatedFromPrevious)
        assertEquals(meters(48.00005, 48.001) + meters(48.001, 48.002), total(id), 0.01)
        // The stored points are the first fix, 48.00005, 48.001 and 48.002.
        assertEquals(4, repository.getTrackPointsForTrip(id).first().size)
    }
}
