/*
 * Holds two composable lambdas shaped as navigation destination content, each receiving the
 * animation scope and its back-stack entry, which ignore that entry and render the track or the
 * settings screen.
 */
@file:Suppress(
    "ktlint:standard:filename",
    "ktlint:standard:function-naming",
    "ktlint:standard:property-naming",
)

package com.meldavel.zumotrack

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.meldavel.zumotrack.ui.screens.SettingsScreen
import com.meldavel.zumotrack.ui.screens.TrackScreen

internal object ComposableSingletonsMainActivity {
    @JvmField
    val trackScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { TrackScreen() }

    @JvmField
    val settingsScreenContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
        { SettingsScreen() }
}
