/*
 * Shared helpers for the Robolectric tests: the application context, a reset of the app's
 * singletons, a rule that grants location before launch, and a builder for location fixes.
 */
package com.meldavel.zumotrack

import android.Manifest
import android.app.Application
import android.location.Location
import androidx.test.core.app.ApplicationProvider
import com.meldavel.zumotrack.data.db.AppDatabase
import com.meldavel.zumotrack.update.WebsiteUpdater
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf

val app: Application get() = ApplicationProvider.getApplicationContext()

/** The app's process-wide singletons outlive a Robolectric test's application: each test drops them. */
fun resetSingletons() {
    // Reads the private static field by reflection; the database is closed before the field is
    // cleared, so the next test opens a fresh one.
    AppDatabase::class.java.getDeclaredField("instance").run {
        isAccessible = true
        (get(null) as AppDatabase?)?.close()
        set(null, null)
    }
    WebsiteUpdater::class.java.getDeclaredField("instance").run {
        isAccessible = true
        set(null, null)
    }
}

/** Grants location before the activity starts, then drops the singletons after the test. */
fun withLocationPermission() = TestRule { base, _ ->
    object : Statement() {
        override fun evaluate() {
            // Used as the outer rule, so the grant precedes the activity launch and the reset
            // follows its teardown.
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
            try {
                base.evaluate()
            } finally {
                resetSingletons()
            }
        }
    }
}

/**
 * Builds a fix from provider "test" with 5 m accuracy unless another is given.
 */
fun fix(latitude: Double, longitude: Double, time: Long, accuracy: Float = 5f) = Location("test").apply {
    this.latitude = latitude
    this.longitude = longitude
    this.time = time
    this.accuracy = accuracy
}
