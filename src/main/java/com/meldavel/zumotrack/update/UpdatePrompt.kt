/*
 * Renders a card for a known newer update and turns the repository's install requests into the
 * system installer or the install permission screen. The repository's state flow drives both the
 * card and a collector that, on each emission, claims a pending install request, then opens either
 * the permission screen or the installer and reports the outcome back. A resume check moves a
 * permission-waiting state on once the permission has been granted.
 */
package com.meldavel.zumotrack.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.meldavel.zumotrack.R

/**
 * Shown app-wide while a newer update is known: its version, phase and one action. Runs the
 * install that a download or that action requests.
 */
@Composable
fun UpdatePrompt() {
    // Returns before any state is read, so nothing is collected or shown when updates are off.
    if (!UpdateRuntime.enabled) return
    val context = LocalContext.current
    // Keyed on the application context, so recompositions reuse one updater.
    val updater = remember(context.applicationContext) { WebsiteUpdater.get(context) }
    val repository = updater.repository
    val installer = remember(context) { UpdateInstaller(context) }
    val state by repository.state.collectAsState()

    LaunchedEffect(repository) {
        repository.state.collect {
            // An emission proceeds only if consumeInstallRequest returns true, and only with both
            // a verified file and update info.
            if (!repository.consumeInstallRequest()) return@collect
            val file = repository.verifiedApk() ?: return@collect
            val info = repository.state.value.info ?: return@collect
            if (!installer.hasPermission()) {
                // The state is marked as waiting for permission before the permission screen
                // opens, so the resume check below knows to look.
                repository.requirePermission()
                installer.launch(installer.permissionIntent())
                return@collect
            }
            try {
                installer.launch(installer.installIntent(file, info))
                repository.installerOpened()
            } catch (_: Exception) {
                repository.installFailed()
            }
        }
    }
    // Back from the system's install permission screen, or restored waiting for it.
    LifecycleResumeEffect(repository) {
        if (repository.state.value.phase == UpdatePhase.PermissionRequired && installer.hasPermission()) {
            repository.permissionGranted()
        }
        // Nothing to undo on pause; the effect requires this callback.
        onPauseOrDispose {}
    }

    val info = state.info ?: return
    val phaseText = when (state.phase) {
        UpdatePhase.Available -> null
        // A missing progress value shows as 0.
        UpdatePhase.Downloading -> stringResource(R.string.update_downloading, state.progress ?: 0)
        UpdatePhase.Ready -> stringResource(R.string.update_ready)
        UpdatePhase.PermissionRequired -> stringResource(R.string.update_permission_required)
        UpdatePhase.DownloadFailed -> stringResource(R.string.update_download_failed)
        UpdatePhase.VerificationFailed -> stringResource(R.string.update_verification_failed)
        UpdatePhase.InstallFailed -> stringResource(R.string.update_install_failed)
    }
    // Downloading gets no button; ready and permission-waiting states offer install, and every
    // failure offers retry.
    val action = when (state.phase) {
        UpdatePhase.Available -> R.string.update_download
        UpdatePhase.Downloading -> null
        UpdatePhase.Ready, UpdatePhase.PermissionRequired -> R.string.update_install
        UpdatePhase.DownloadFailed, UpdatePhase.VerificationFailed, UpdatePhase.InstallFailed -> R.string.update_retry
    }
    Card(Modifier.fillMaxWidth().padding(12.dp)) {
        Row(
            modifier = Modifier.padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The weight lets the text take the remaining width, keeping the button at the row's
            // end.
            Column(Modifier.weight(1f)) {
                Text(stringResource(R.string.update_available, info.versionName))
                phaseText?.let { Text(it) }
            }
            action?.let {
                Button(onClick = { repository.requestDownload(updater.scope) }) { Text(stringResource(it)) }
            }
        }
    }
}
