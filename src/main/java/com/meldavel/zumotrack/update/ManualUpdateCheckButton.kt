/*
 * Renders a button that runs an update check on demand and reports the outcome in a toast. The
 * updater is fetched once per application context, and each check runs in a coroutine tied to this
 * composable. A local checking flag disables the button and swaps its label while a check runs.
 */
package com.meldavel.zumotrack.update

import android.widget.Toast
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.meldavel.zumotrack.R
import kotlinx.coroutines.launch

@Composable
fun ManualUpdateCheckButton(modifier: Modifier = Modifier) {
    // Renders nothing when UpdateRuntime.enabled is false.
    if (!UpdateRuntime.enabled) return

    val context = LocalContext.current
    val updater = remember(context.applicationContext) {
        WebsiteUpdater.get(context)
    }
    val scope = rememberCoroutineScope()
    // Stays true from the click until the launched check ends, so repeated taps cannot start
    // overlapping checks.
    var checking by remember { mutableStateOf(false) }

    Button(
        modifier = modifier.testTag("manual_update_check"),
        enabled = !checking,
        onClick = {
            checking = true
            scope.launch {
                try {
                    val messageRes = when (updater.repository.check(force = true)) {
                        UpdateCheckResult.UpToDate -> R.string.update_check_current
                        UpdateCheckResult.NetworkError -> R.string.update_check_network_error
                        UpdateCheckResult.InvalidManifest -> R.string.update_check_manifest_error
                        // Available and Skipped map to null, so these outcomes show no toast here.
                        UpdateCheckResult.Available,
                        UpdateCheckResult.Skipped -> null
                    }
                    messageRes?.let {
                        Toast.makeText(context, it, Toast.LENGTH_SHORT).show()
                    }
                } finally {
                    // Runs even if the check throws, so the button is always re-enabled.
                    checking = false
                }
            }
        }
    ) {
        Text(stringResource(if (checking) R.string.update_checking else R.string.update_check_button))
    }
}
