/*
 * Drives the track screen end to end with location permission granted: starting a trip runs
 * TrackingService, whose fixes come from a mocked fused location client and reach the screen
 * through the database. The other tests create trips straight in the repository and check pause,
 * resume, stop, rename and the route preview through the UI. The helpers read the active trip and
 * point counts blocking, for use inside waitUntil.
 */
package com.meldavel.zumotrack.ui

import android.content.Context
import android.content.pm.ServiceInfo
import android.location.Location
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Tasks
import com.meldavel.zumotrack.MainActivity
import com.meldavel.zumotrack.app
import com.meldavel.zumotrack.data.repository.TripRepository
import com.meldavel.zumotrack.fix
import com.meldavel.zumotrack.service.TrackingService
import com.meldavel.zumotrack.ui.screens.formatDistance
import com.meldavel.zumotrack.withLocationPermission
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.ArgumentMatchers.any
import org.mockito.ArgumentMatchers.anyInt
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Room's flows reach the screen from its own threads, so a node that a change brings is waited for.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TrackScreenTest {
    /**
     * Order 0 makes the permission rule wrap the activity rule, so permission exists at launch and
     * the singletons are dropped after the activity closes.
     */
    @get:Rule(order = 0)
    val permission = withLocationPermission()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private val repository by lazy { TripRepository(app) }

    private fun activeTrip() = runBlocking { repository.getActiveTrip() }

    private fun pointCount(tripId: Long) = runBlocking { repository.getTrackPointsForTrip(tripId).first().size }

    @Test
    fun startTrackingRunsTheServiceWhichRecordsFixesFromTheFusedProvider() {
        rule.onNode(hasSetTextAction()).performTextInput("Morning ride")
        rule.onNodeWithText("Start Tracking").performClick()
        // Both the trip row and the service start arrive asynchronously, so both are awaited.
        rule.waitUntil(5_000) { activeTrip() != null && shadowOf(app).peekNextStartedService() != null }
        val trip = activeTrip()!!
        assertEquals("Morning ride", trip.name)
        // nextStartedService takes the intent off the queue, unlike the peek used while waiting.
        val started = shadowOf(app).nextStartedService
        assertEquals(TrackingService::class.java.name, started.component!!.className)
        assertEquals(trip.id, started.getLongExtra(TrackingService.EXTRA_TRIP_ID, -1))

        val client = mock(FusedLocationProviderClient::class.java)
        // The one-shot current-location call returns an already completed task holding the first
        // fix.
        `when`(client.getCurrentLocation(anyInt(), any(CancellationToken::class.java)))
            .thenReturn(Tasks.forResult(fix(48.0, 11.0, 1_000)))
        // The static mock is active only inside this block, so the service must be created and its
        // callback captured here.
        mockStatic(LocationServices::class.java).use { services ->
            services.`when`<FusedLocationProviderClient> {
                LocationServices.getFusedLocationProviderClient(any(Context::class.java))
            }.thenReturn(client)
            // Builds the service from the recorded start intent, so it receives the same trip id,
            // then runs onCreate and onStartCommand.
            val service = Robolectric.buildService(TrackingService::class.java, started).create().startCommand(0, 1).get()
            assertEquals(TrackingService.NOTIFICATION_ID, shadowOf(service).lastForegroundNotificationId)
            assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION, service.foregroundServiceType)

            // Running the main looper delivers the completed current-location task, which records
            // the first point.
            shadowOf(Looper.getMainLooper()).idle()
            rule.waitUntil(5_000) { pointCount(trip.id) == 1 }
            val callback = ArgumentCaptor.forClass(LocationCallback::class.java)
            verify(client).requestLocationUpdates(any(LocationRequest::class.java), callback.capture(), any(Looper::class.java))
            // The second fix comes 60 s after the first and 0.001° further north.
            callback.value.onLocationResult(LocationResult.create(listOf(fix(48.001, 11.0, 61_000))))
        }
        rule.waitUntil(5_000) { pointCount(trip.id) == 2 }
        // The expected text uses the screen's own formatter over the Location.distanceBetween
        // result.
        val meters = FloatArray(1).also { Location.distanceBetween(48.0, 11.0, 48.001, 11.0, it) }[0]
        rule.waitUntilAtLeastOneExists(hasText("Distance: ${formatDistance(meters.toDouble())}"), 5_000)
        rule.onNodeWithText("Distance: ${formatDistance(meters.toDouble())}").assertIsDisplayed()
        // Coordinates show five decimals and the fix's default 5 m accuracy.
        rule.waitUntilAtLeastOneExists(hasText("Lat 48.00100, Lng 11.00000 (±5 m)"), 5_000)
        rule.onNodeWithText("Lat 48.00100, Lng 11.00000 (±5 m)").assertIsDisplayed()
    }

    @Test
    fun pauseResumeAndEndChangeTheTrip() {
        // The screen learns of this trip only through the database flow, hence the wait for its
        // controls.
        val id = runBlocking { repository.createTrip("Commute") }
        rule.waitUntilAtLeastOneExists(hasText("Pause"), 5_000)
        // Scrolling first brings the control into view so the click reaches it.
        rule.onNodeWithText("Pause").performScrollTo().performClick()
        // The service is told after the trip is changed, so wait for both.
        rule.waitUntil(5_000) { activeTrip()?.isPaused == true && shadowOf(app).peekNextStartedService() != null }
        // Pausing sends the service its stop action while the trip itself stays.
        assertEquals(TrackingService.ACTION_STOP_TRACKING, shadowOf(app).nextStartedService.action)
        rule.waitUntilAtLeastOneExists(hasText("Resume"), 5_000)
        rule.onNodeWithText("Resume").performScrollTo().performClick()
        rule.waitUntil(5_000) { activeTrip()?.isPaused == false && shadowOf(app).peekNextStartedService() != null }
        // Resuming starts the service again with the same trip id.
        assertEquals(id, shadowOf(app).nextStartedService.getLongExtra(TrackingService.EXTRA_TRIP_ID, -1))

        rule.onNodeWithText("Stop").performScrollTo().performClick()
        // Cancel closes the confirmation and the trip stays active.
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("End trip?").assertDoesNotExist()
        assertNotNull(activeTrip())
        rule.onNodeWithText("Stop").performScrollTo().performClick()
        // Confirming finishes the trip, and the screen returns to the start controls.
        rule.onNodeWithText("End trip").performClick()
        rule.waitUntil(5_000) { activeTrip() == null }
        rule.waitUntilAtLeastOneExists(hasText("Start Tracking"), 5_000)
        val finished = runBlocking { repository.getTripById(id)!! }
        assertFalse(finished.isActive)
        assertNotNull(finished.endTimestamp)
        rule.onNodeWithText("Start Tracking").assertIsDisplayed()
    }

    @Test
    fun renameSavesTheTrimmedName() {
        runBlocking { repository.createTrip("Old name") }
        rule.waitUntilAtLeastOneExists(hasContentDescription("Rename trip"), 5_000)
        rule.onNodeWithContentDescription("Rename trip").performClick()
        rule.onNodeWithText("Rename Trip").assertIsDisplayed()
        // The replacement text carries surrounding spaces, which the saved name must not.
        rule.onNode(hasSetTextAction()).performTextReplacement("  New name  ")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(5_000) { activeTrip()?.name == "New name" }
        rule.waitUntilAtLeastOneExists(hasText("New name"), 5_000)
        rule.onNodeWithText("New name").assertIsDisplayed()
    }

    @Test
    fun theRouteShowsTheRecordedPointsAndOpensFullSize() {
        runBlocking {
            val id = repository.createTrip("Route")
            // Two fixes 60 s apart give the route its two points.
            repository.processAndRecordLocation(fix(48.0, 11.0, 1_000), id)
            repository.processAndRecordLocation(fix(48.001, 11.001, 61_000), id)
        }
        rule.waitUntilAtLeastOneExists(hasContentDescription("Route of 2 points"), 5_000)
        rule.onNodeWithContentDescription("Route of 2 points").assertIsDisplayed()
        // Opens the full-size route and closes it again; the close control must then be gone.
        rule.onNodeWithContentDescription("Show full route").performClick()
        rule.onNodeWithContentDescription("Close full route").performClick()
        rule.onNodeWithContentDescription("Close full route").assertDoesNotExist()
    }
}
