// Not TripDetailScreen.kt: for that file the Compose compiler would generate ComposableSingletons$TripDetailScreenKt,
// the name of the object that already holds this screen's lambdas.
package com.meldavel.zumotrack.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldavel.zumotrack.data.repository.TripRepository
import com.meldavel.zumotrack.ui.screens.`ComposableSingletons$TripDetailScreenKt` as Labels
import kotlinx.coroutines.launch

/** One trip: name (editable), distance, start and end time, and its route. */
@Composable
fun TripDetailScreen(tripId: Long, onBack: () -> Unit) {
    val context = LocalContext.current
    val repository = remember { TripRepository(context.applicationContext) }
    val scope = rememberCoroutineScope()
    val trip by remember(tripId) { repository.getTripByIdFlow(tripId) }.collectAsState(initial = null)
    val points by remember(tripId) { repository.getTrackPointsForTrip(tripId) }.collectAsState(initial = emptyList())
    var editing by remember { mutableStateOf(false) }
    var nameInput by remember { mutableStateOf("") }

    Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Labels.backIcon.invoke(currentComposer, 0) }
            if (editing) {
                OutlinedTextField(
                    value = nameInput,
                    onValueChange = { nameInput = it },
                    label = { Labels.tripNameLabel.invoke(currentComposer, 0) },
                    singleLine = true,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = {
                    scope.launch {
                        repository.updateTripName(tripId, nameInput)
                        editing = false
                    }
                }) { Labels.saveIcon.invoke(currentComposer, 0) }
            } else {
                Text(
                    text = trip?.name.orEmpty(),
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                IconButton(onClick = {
                    nameInput = trip?.name.orEmpty()
                    editing = true
                }) { Labels.editNameIcon.invoke(currentComposer, 0) }
            }
        }
        trip?.let { shown ->
            Text("Distance: ${formatDistance(shown.totalDistanceMeters)}", color = Color.White)
            Text("Start: ${formatDateTime(shown.startTimestamp)}", color = Color.LightGray)
            Text("End: ${shown.endTimestamp?.let(::formatDateTime) ?: "–"}", color = Color.LightGray)
        }
        RouteCanvas(points, Modifier.fillMaxWidth().height(300.dp))
    }
}
