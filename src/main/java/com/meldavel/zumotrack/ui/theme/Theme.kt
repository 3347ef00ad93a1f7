/*
 * Applies Material 3 theming to the content, with the library's default dark or light color scheme
 * picked by the caller's flag rather than by the system setting.
 */
package com.meldavel.zumotrack.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

@Composable
fun ZumoTrackTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (darkTheme) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}
