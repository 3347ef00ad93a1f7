// Not TrackScreen.kt: for that file the Compose compiler would generate ComposableSingletons$TrackScreenKt,
// the name of the object that already holds this screen's lambdas.
package com.meldavel.zumotrack.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.meldavel.zumotrack.data.entity.TrackPoint
import com.meldavel.zumotrack.data.repository.TripRepository
import com.meldavel.zumotrack.service.TrackingService
import com.meldavel.zumotrack.ui.screens.`ComposableSingletons$TrackScreenKt` as Labels
import java.util.Locale
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TrackScreen() {
    val context = LocalContext.current
    val repository = remember { TripRepository(context.applicationContext) }
    var hasPermission by remember { mutableStateOf(hasLocationPermission(context)) }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { granted ->
            hasPermission = granted[Manifest.permission.ACCESS_FINE_LOCATION] == true
        }
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (hasPermission) {
            TripControls(repository)
        } else {
            Text("Location permission is needed to record trips.", color = Color.LightGray)
            Button(
                onClick = { permissionLauncher.launch(locationPermissions()) },
                content = Labels.grantPermissionLabel,
            )
        }
    }
}

private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

private fun locationPermissions(): Array<String> = listOfNotNull(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION,
    Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
).toTypedArray()

@Composable
private fun TripControls(repository: TripRepository) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val activeTrip by remember { repository.getActiveTripFlow() }.collectAsState(initial = null)
    val trip = activeTrip
    if (trip == null) {
        var tripNameInput by remember { mutableStateOf("") }
        OutlinedTextField(
            value = tripNameInput,
            onValueChange = { tripNameInput = it },
            label = { Labels.tripNameLabel.invoke(currentComposer, 0) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Button(
            onClick = {
                scope.launch {
                    createAndStartTracking(savedTrackingInterval(context), repository, tripNameInput, context)
                    tripNameInput = ""
                }
            },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
            modifier = Modifier.fillMaxWidth(),
            content = Labels.startTrackingLabel,
        )
        return
    }

    val showRenameTripDialog = remember { mutableStateOf(false) }
    val tripRenameInput = remember { mutableStateOf("") }
    val showEndTripDialog = remember { mutableStateOf(false) }
    var showFullRoute by remember { mutableStateOf(false) }
    val points by remember(trip.id) { repository.getTrackPointsForTrip(trip.id) }.collectAsState(initial = emptyList())
    val currentLocation by TrackingService.currentLocation.collectAsState()
    val now by produceState(System.currentTimeMillis(), trip.id) {
        while (true) {
            value = System.currentTimeMillis()
            delay(1_000)
        }
    }

    if (showFullRoute) {
        Dialog(
            onDismissRequest = { showFullRoute = false },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Box(Modifier.fillMaxSize().background(Color.Black)) {
                RouteCanvas(points, Modifier.fillMaxSize())
                IconButton(onClick = { showFullRoute = false }, modifier = Modifier.align(Alignment.TopEnd)) {
                    Labels.closeRouteIcon.invoke(currentComposer, 0)
                }
            }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = trip.name,
            color = Color.White,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        IconButton(onClick = {
            tripRenameInput.value = trip.name
            showRenameTripDialog.value = true
        }) {
            Labels.renameIcon.invoke(currentComposer, 0)
        }
    }
    Text(if (trip.isPaused) "Paused" else "Recording", color = if (trip.isPaused) Color(0xFFFFB300) else Color(0xFF66BB6A))
    Text("Distance: ${formatDistance(trip.totalDistanceMeters)}", color = Color.White)
    Text("Elapsed: ${formatElapsed(now - trip.startTimestamp)}", color = Color.White)
    Text(
        text = currentLocation?.let {
            String.format(Locale.US, "Lat %.5f, Lng %.5f (±%.0f m)", it.latitude, it.longitude, it.accuracy)
        } ?: "Waiting for GPS fix…",
        color = Color.LightGray,
    )
    Box(Modifier.fillMaxWidth().height(220.dp)) {
        RouteCanvas(points, Modifier.fillMaxSize())
        IconButton(onClick = { showFullRoute = true }, modifier = Modifier.align(Alignment.TopEnd)) {
            Labels.showRouteIcon.invoke(currentComposer, 0)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        if (trip.isPaused) {
            Button(
                onClick = { scope.launch { resumeAndStartTracking(repository, trip, savedTrackingInterval(context), context) } },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF2E7D32)),
                modifier = Modifier.weight(1f),
                content = Labels.resumeLabel,
            )
        } else {
            Button(
                onClick = { scope.launch { pauseAndStopTracking(repository, trip, context) } },
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF57C00)),
                modifier = Modifier.weight(1f),
                content = Labels.pauseLabel,
            )
        }
        Button(
            onClick = { showEndTripDialog.value = true },
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFC62828)),
            modifier = Modifier.weight(1f),
            content = Labels.stopLabel,
        )
    }

    if (showRenameTripDialog.value) {
        TripNameDialog(
            input = tripRenameInput,
            title = Labels.renameTitle,
            label = Labels.tripNameLabel,
            onSave = { scope.launch { renameTrip(repository, trip, tripRenameInput, showRenameTripDialog) } },
            saveContent = Labels.renameSaveLabel,
            onDismiss = { showRenameTripDialog.value = false },
            cancelContent = Labels.renameCancelLabel,
        )
    }
    if (showEndTripDialog.value) {
        TripDialog(
            title = Labels.endTripTitle,
            text = { Labels.endTripMessage.invoke(currentComposer, 0) },
            onConfirm = { scope.launch { endTrip(trip, context, repository, showEndTripDialog) } },
            confirmContent = Labels.endTripConfirmLabel,
            onDismiss = { showEndTripDialog.value = false },
            dismissContent = Labels.endTripCancelLabel,
        )
    }
}

/** The rename dialog of the Track and Trips screens: a Trip Name field with Save and Cancel. */
@Composable
internal fun TripNameDialog(
    input: MutableState<String>,
    title: Function2<Composer, Int, Unit>,
    label: Function2<Composer, Int, Unit>,
    onSave: () -> Unit,
    saveContent: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    cancelContent: @Composable RowScope.() -> Unit,
) {
    TripDialog(
        title = title,
        text = {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                label = { label.invoke(currentComposer, 0) },
                singleLine = true,
            )
        },
        onConfirm = onSave,
        confirmContent = saveContent,
        onDismiss = onDismiss,
        dismissContent = cancelContent,
    )
}

/** A dialog of the screens: a title entry, a body, and a confirm and a dismiss button. */
@Composable
internal fun TripDialog(
    title: Function2<Composer, Int, Unit>,
    text: @Composable () -> Unit,
    onConfirm: () -> Unit,
    confirmContent: @Composable RowScope.() -> Unit,
    onDismiss: () -> Unit,
    dismissContent: @Composable RowScope.() -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { title.invoke(currentComposer, 0) },
        text = text,
        confirmButton = { TextButton(onClick = onConfirm, content = confirmContent) },
        dismissButton = { TextButton(onClick = onDismiss, content = dismissContent) },
        containerColor = Color(0xFF1E1E1E),
    )
}

/** The points of a trip as a line, scaled to fit, with the newest point marked. */
@Composable
internal fun RouteCanvas(points: List<TrackPoint>, modifier: Modifier = Modifier) {
    Canvas(
        modifier
            .background(Color(0xFF1E1E1E))
            .semantics { contentDescription = "Route of ${points.size} points" },
    ) {
        if (points.isEmpty()) return@Canvas
        val minLat = points.minOf { it.latitude }
        val maxLat = points.maxOf { it.latitude }
        val minLon = points.minOf { it.longitude }
        val maxLon = points.maxOf { it.longitude }
        // Longitude degrees shrink with latitude; scaling by cos(latitude) keeps the shape.
        val lonScale = cos(Math.toRadians((minLat + maxLat) / 2))
        val pad = 16.dp.toPx()
        val width = size.width - 2 * pad
        val height = size.height - 2 * pad
        val spanX = max((maxLon - minLon) * lonScale, 1e-9)
        val spanY = max(maxLat - minLat, 1e-9)
        val scale = min(width / spanX, height / spanY)
        fun offsetOf(point: TrackPoint) = Offset(
            (pad + (width - spanX * scale) / 2 + (point.longitude - minLon) * lonScale * scale).toFloat(),
            (pad + (height - spanY * scale) / 2 + (maxLat - point.latitude) * scale).toFloat(),
        )
        val path = Path()
        points.forEachIndexed { index, point ->
            val offset = offsetOf(point)
            if (index == 0) path.moveTo(offset.x, offset.y) else path.lineTo(offset.x, offset.y)
        }
        drawPath(path, Color(0xFF4CAF50), style = Stroke(4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
        drawCircle(Color.White, 5.dp.toPx(), offsetOf(points.last()))
    }
}

internal fun formatDistance(meters: Double): String = String.format(Locale.US, "%.2f km", meters / 1000.0)

private fun formatElapsed(millis: Long): String {
    val seconds = max(millis, 0L) / 1000
    return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60)
}
