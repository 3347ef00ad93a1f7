/*
 * Renders one list row by looking up its trip by position. The row's callbacks write to state
 * shared across all rows: the delete or rename target and the rename text. Other code reads that
 * state to act on the chosen trip.
 */
package com.meldavel.zumotrack.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.meldavel.zumotrack.data.entity.Trip

/**
 * Content of one entry in [TripsScreen]'s trip list: shows the trip at
 * [index] as a [CompactTripCard] wired to open, share, delete and rename it.
 */
class TripItemContent(
    private val items: List<Trip>,
    private val onNavigateToDetail: (Long) -> Unit,
    private val context: Context,
    private val tripToDelete: MutableState<Trip?>,
    private val tripToRename: MutableState<Trip?>,
    private val renameInput: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or List.get throws IndexOutOfBoundsException.
        val trip = items[index]
        // Rename sets the target and also fills the input with the trip's current name, so editing
        // starts from the existing text.
        CompactTripCard(
            trip = trip,
            onClick = { onNavigateToDetail(trip.id) },
            onShare = {
                Toast.makeText(
                    context,
                    "Sharing coming soon",
                    Toast.LENGTH_SHORT,
                ).show()
            },
            onDelete = { setTripToDelete(tripToDelete, trip) },
            onRename = {
                setTripToRename(tripToRename, trip)
                setRenameInput(renameInput, trip.name)
            },
        )
    }
}
