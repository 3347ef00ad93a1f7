/*
 * Starts the app's Compose UI. On creation the activity turns on edge-to-edge drawing, then sets
 * content made of a theme with dark mode passed in, a full-screen surface and MainAppContent
 * inside it.
 */
package com.meldavel.zumotrack

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.meldavel.zumotrack.ui.theme.ZumoTrackTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This runs before setContent, so the window is already set to draw behind the system bars
        // when the content is attached.
        enableEdgeToEdge()
        setContent {
            // darkTheme is passed as true, so the system light or dark setting is not consulted
            // here.
            ZumoTrackTheme(
                darkTheme = true,
            ) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = Color(0xFF121212), // Fundo principal do app
                ) {
                    MainAppContent()
                }
            }
        }
    }
}
