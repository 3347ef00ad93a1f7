/*
 * Drives the trips list and trip detail over one finished trip made before each test: ordering,
 * exclusion of the active trip, navigation to detail and back, the rename and delete dialogs, the
 * share toast and the detail's name editor. Trips are written straight through the repository or
 * the DAO, never through the UI.
 */
package com.meldavel.zumotrack.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.meldavel.zumotrack.MainActivity
import com.meldavel.zumotrack.app
import com.meldavel.zumotrack.data.db.AppDatabase
import com.meldavel.zumotrack.data.entity.Trip
import com.meldavel.zumotrack.data.repository.TripRepository
import com.meldavel.zumotrack.fix
import com.meldavel.zumotrack.resetSingletons
import com.meldavel.zumotrack.ui.screens.formatDistance
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

// Room's flows reach the screen from its own threads, so a node that a change brings is waited for.
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TripsScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val repository by lazy { TripRepository(app) }
    /**
     * Id of the trip made in finishedTrip, read by trip() for the assertions.
     */
    private var tripId = 0L

    /**
     * Null once the trip is deleted.
     */
    private fun trip() = runBlocking { repository.getTripById(tripId) }

    @Before
    fun finishedTrip() {
        // Rules wrap @Before, so the activity is already running and the new trip reaches the list
        // only through its flow.
        tripId = runBlocking {
            repository.createTrip("Lake loop").also { id ->
                repository.processAndRecordLocation(fix(48.0, 11.0, 1_000), id)
                // The second fix is 0.01° of latitude (about 1.1 km) and 60 s from the first,
                // giving the trip a distance.
                repository.processAndRecordLocation(fix(48.01, 11.0, 61_000), id)
                // Finished so it appears among completed trips and a later createTrip makes a new
                // active one.
                repository.finishTrip(id)
            }
        }
        rule.onNodeWithText("Trips").performClick()
        rule.waitUntilAtLeastOneExists(hasText("Lake loop"), 5_000)
    }

    @After
    fun tearDown() = resetSingletons()

    @Test
    fun finishedTripsShowNewestFirstAndOpenTheirDetail() {
        runBlocking {
            // Inserted through the DAO as an inactive trip with a start time of 1,000 ms, so Lake
            // loop must be listed above it.
            AppDatabase.getDatabase(app).tripDao().insertTrip(Trip(name = "Older", startTimestamp = 1_000, isActive = false))
            // An active trip must stay off the list.
            repository.createTrip("Still active")
        }
        rule.waitUntilAtLeastOneExists(hasText("Older"), 5_000)
        rule.onNodeWithText("Still active").assertDoesNotExist()
        val newer = rule.onNodeWithText("Lake loop").getUnclippedBoundsInRoot()
        assertTrue(newer.top < rule.onNodeWithText("Older").getUnclippedBoundsInRoot().top)

        rule.onNodeWithText("Lake loop").performClick()
        // The detail shows the stored total through the same formatter as the screen.
        rule.waitUntilAtLeastOneExists(hasText("Distance: ${formatDistance(trip()!!.totalDistanceMeters)}"), 5_000)
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Older").assertIsDisplayed()
    }

    @Test
    fun renameAndDeleteThroughTheDialogs() {
        rule.onNodeWithContentDescription("Rename trip").performClick()
        rule.onNodeWithText("Rename Trip").assertIsDisplayed()
        // The spaces around the new name must be trimmed away on save.
        rule.onNode(hasSetTextAction()).performTextReplacement(" Lake loop 2 ")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(5_000) { trip()?.name == "Lake loop 2" }
        rule.waitUntilAtLeastOneExists(hasText("Lake loop 2"), 5_000)

        rule.onNodeWithContentDescription("Delete trip").performClick()
        rule.onNodeWithText("Delete trip?").assertIsDisplayed()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(5_000) { trip() == null }
        // Deleting the trip also removes its track points.
        assertTrue(runBlocking { repository.getTrackPointsForTrip(tripId).first() }.isEmpty())
        // With its only finished trip gone, the list shows the empty message.
        rule.waitUntilAtLeastOneExists(hasText("No finished trips yet"), 5_000)
    }

    @Test
    fun shareSaysComingSoon() {
        rule.onNodeWithContentDescription("Share trip").performClick()
        // ShadowToast records the latest toast's text without any window being shown.
        assertEquals("Sharing coming soon", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun detailEditNameSavesTheName() {
        rule.onNodeWithContentDescription("Trip details").performClick()
        rule.waitUntilAtLeastOneExists(hasContentDescription("Edit Name"), 5_000)
        rule.onNodeWithContentDescription("Edit Name").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Evening loop")
        // Save here is an icon found by content description, unlike the rename dialog's text
        // button.
        rule.onNodeWithContentDescription("Save").performClick()
        rule.waitUntil(5_000) { trip()?.name == "Evening loop" }
        rule.waitUntilAtLeastOneExists(hasText("Evening loop"), 5_000)
    }
}
