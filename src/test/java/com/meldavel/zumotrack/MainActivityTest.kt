/*
 * Drives the main activity under Robolectric without location permission: bottom-bar navigation
 * between the three screens, the startup update check, and the permission request that unlocks the
 * trip controls. Each test drops the singletons afterwards, so the next one starts with a fresh
 * database and updater.
 */
package com.meldavel.zumotrack

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.meldavel.zumotrack.update.UpdateCheckResult
import com.meldavel.zumotrack.update.WebsiteUpdater
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() = resetSingletons()

    @Test
    fun opensOnTrackAndTheBottomBarReachesTripsAndSettings() {
        // Without permission the track screen shows the grant button, and returning to Track shows
        // it again.
        rule.onNodeWithText("Grant Permission").assertIsDisplayed()
        rule.onNodeWithText("Trips").performClick()
        rule.onNodeWithText("No finished trips yet").assertIsDisplayed()
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("Tracking interval").assertIsDisplayed()
        rule.onNodeWithText("Track").performClick()
        rule.onNodeWithText("Grant Permission").assertIsDisplayed()
    }

    @Test
    fun startupRunsTheOncePerSessionUpdateCheck() = runBlocking {
        rule.waitForIdle()
        // Startup has already run the once-per-session check, so this second call reports Skipped.
        assertEquals(UpdateCheckResult.Skipped, WebsiteUpdater.get(app).repository.checkOncePerSession())
    }

    @Test
    fun grantPermissionAsksForLocationThenShowsTheTripControls() {
        rule.onNodeWithText("Grant Permission").performClick()
        // Robolectric shows no system dialog; the shadow records the request instead.
        val request = shadowOf(rule.activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)

        // The grant is made in the shadow application and then delivered to the activity's result
        // callback, as the system would do after the dialog.
        shadowOf(app).grantPermissions(*request.requestedPermissions)
        val granted = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        rule.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted)
        rule.onNodeWithText("Start Tracking").assertIsDisplayed()
    }
}
