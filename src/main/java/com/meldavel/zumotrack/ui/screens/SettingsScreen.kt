package com.meldavel.zumotrack.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldavel.zumotrack.update.ManualUpdateCheckButton

private const val SETTINGS = "zumo_settings"
private const val TRACKING_INTERVAL = "tracking_interval_ms"

private val intervalOptions = listOf(
    IntervalOption("15 seconds", 15_000L),
    IntervalOption("30 seconds", 30_000L),
    IntervalOption("60 seconds", 60_000L),
    IntervalOption("5 minutes", 300_000L),
)

/** The interval that Start and Resume apply: the one picked on Settings, 60 s when none was. */
internal fun savedTrackingInterval(context: Context): Long =
    context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).getLong(TRACKING_INTERVAL, 60_000L)

@Composable
fun SettingsScreen() {
    val context = LocalContext.current
    var selected by remember { mutableLongStateOf(savedTrackingInterval(context)) }
    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Tracking interval", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        intervalOptions.forEach { option ->
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth().selectable(selected = selected == option.intervalMs) {
                    selected = option.intervalMs
                    context.getSharedPreferences(SETTINGS, Context.MODE_PRIVATE).edit()
                        .putLong(TRACKING_INTERVAL, option.intervalMs)
                        .apply()
                },
            ) {
                RadioButton(selected = selected == option.intervalMs, onClick = null)
                Text(option.label, color = Color.White, modifier = Modifier.padding(start = 8.dp))
            }
        }
        ManualUpdateCheckButton(Modifier.padding(top = 16.dp))
    }
}
