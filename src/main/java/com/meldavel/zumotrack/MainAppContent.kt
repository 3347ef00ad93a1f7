package com.meldavel.zumotrack

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.meldavel.zumotrack.ui.screens.TripDetailScreen
import com.meldavel.zumotrack.ui.screens.TripsScreen
import com.meldavel.zumotrack.update.UpdatePrompt
import com.meldavel.zumotrack.update.UpdateRuntime
import com.meldavel.zumotrack.update.WebsiteUpdater

private data class Tab(val route: String, val label: String, val icon: ImageVector)

private val tabs = listOf(
    Tab("track", "Track", Icons.Default.LocationOn),
    Tab("trips", "Trips", Icons.AutoMirrored.Filled.List),
    Tab("settings", "Settings", Icons.Default.Settings),
)

/** The bottom bar over the Track, Trips and Settings routes, and the trip detail opened from Trips. */
@Composable
fun MainAppContent() {
    val navController = rememberNavController()
    val context = LocalContext.current
    // The startup update check; the repository runs it once per app session.
    LaunchedEffect(Unit) {
        if (UpdateRuntime.enabled) WebsiteUpdater.get(context).repository.checkOncePerSession()
    }
    val backStackEntry by navController.currentBackStackEntryAsState()
    Scaffold(
        containerColor = Color.Transparent,
        bottomBar = {
            NavigationBar {
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = backStackEntry?.destination?.route == tab.route,
                        onClick = {
                            navController.navigate(tab.route) {
                                popUpTo("track")
                                launchSingleTop = true
                            }
                        },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        Column(Modifier.padding(padding)) {
            UpdatePrompt()
            NavHost(navController = navController, startDestination = "track") {
                composable("track", content = ComposableSingletonsMainActivity.trackScreenContent)
                composable("trips") {
                    TripsScreen(onNavigateToDetail = { tripId -> navController.navigate("trip/$tripId") })
                }
                composable("settings", content = ComposableSingletonsMainActivity.settingsScreenContent)
                composable(
                    "trip/{tripId}",
                    arguments = listOf(navArgument("tripId") { type = NavType.LongType }),
                ) { entry ->
                    TripDetailScreen(
                        tripId = entry.arguments?.getLong("tripId") ?: -1L,
                        onBack = { navController.popBackStack() },
                    )
                }
            }
        }
    }
}
