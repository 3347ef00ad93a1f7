/*
 * Checks that an interval chosen on the settings screen is applied to LocationSettings when
 * tracking starts and is still selected on return. The outer rule grants location permission
 * before the activity launches.
 */
package com.meldavel.zumotrack.ui

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.meldavel.zumotrack.MainActivity
import com.meldavel.zumotrack.app
import com.meldavel.zumotrack.data.repository.LocationSettings
import com.meldavel.zumotrack.withLocationPermission
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule(order = 0)
    val permission = withLocationPermission()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun thePickedIntervalIsKeptAndAppliedByTheNextStart() {
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("15 seconds").performClick()
        rule.onNodeWithText("Track").performClick()
        rule.onNodeWithText("Start Tracking").performClick()
        // The interval is only checked once the service start has been recorded.
        rule.waitUntil(5_000) { shadowOf(app).peekNextStartedService() != null }
        assertEquals(15_000L, LocationSettings.trackingIntervalMillis)
        // For a 15 s pick the minimum update interval is expected at 10 s.
        assertEquals(10_000L, LocationSettings.minUpdateIntervalMillis)
        rule.onNodeWithText("Settings").performClick()
        rule.onNodeWithText("15 seconds").assertIsSelected()
    }
}
