/*
 * Provides the fixed pieces for the trips list screen: the rename and delete dialogs' titles,
 * field label, message and buttons, and the rename, details, share and delete icons. Button labels
 * are RowScope lambdas. The other entries are composableLambdaInstance values with distinct group
 * keys, cast to a Function2 of Composer and Int, which the file-wide suppression allows. Each
 * entry is built on first access to the object and then reused, so none reads state.
 */
@file:Suppress("UNCHECKED_CAST")

package com.meldavel.zumotrack.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Shared, stateless composable lambdas used by TripsScreen.
object `ComposableSingletons$TripsScreenKt` {

    /**
     * The rename-dialog entries here repeat those in the track screen object. Each copy is a
     * separate instance, so an edit to one is not reflected in the other.
     */
    internal val renameSaveLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Save",
                color = Color(0xFF4CAF50),
                fontWeight = FontWeight.Bold,
            )
    }

    internal val renameCancelLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancel",
                color = Color.LightGray,
            )
    }

    /**
     * This key differs from the track screen's renameTitle key. Keys must be unique within this
     * object, so a copied entry needs a new one.
     */
    internal val renameTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1295028388, false, @Composable {
            Text(
                text = "Rename Trip",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }) as Function2<Composer, Int, Unit>

    internal val tripNameLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1508805911, false, @Composable {
            Text(
                text = "Trip Name",
                color = Color.Gray,
            )
        }) as Function2<Composer, Int, Unit>

    internal val deleteTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1510503067, false, @Composable {
            Text(
                text = "Delete trip?",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }) as Function2<Composer, Int, Unit>

    /**
     * The message says the trip and its track points are removed for good. Nothing here deletes
     * anything, so this text must be kept in step with the code that does.
     */
    internal val deleteMessage: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1218117242, false, @Composable {
            Text(
                text = "This permanently deletes the trip and all recorded track points.",
                color = Color.LightGray,
            )
        }) as Function2<Composer, Int, Unit>

    /**
     * This label uses the same colour value as deleteIcon. The two are written out separately, so
     * a colour change must be made in both.
     */
    internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Delete",
                color = Color(0xFFFF6B6B),
                fontWeight = FontWeight.Bold,
            )
    }

    /**
     * This label has the same text and colour as renameCancelLabel, but it is its own value.
     */
    internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancel",
                color = Color.LightGray,
            )
    }

    /**
     * At 15.dp this is the only sized icon in this object. The others set no size and take the
     * Icon default.
     */
    internal val renameIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(622787254, false, @Composable {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Rename trip",
                modifier = Modifier.size(15.dp),
                tint = Color.Gray,
            )
        }) as Function2<Composer, Int, Unit>

    /**
     * As with every icon here, the contentDescription is the label that accessibility services
     * announce.
     */
    internal val detailsIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-576381248, false, @Composable {
            Icon(
                imageVector = Icons.Default.Info,
                contentDescription = "Trip details",
                tint = Color(0xFF2196F3),
            )
        }) as Function2<Composer, Int, Unit>

    internal val shareIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1571204489, false, @Composable {
            Icon(
                imageVector = Icons.Default.Share,
                contentDescription = "Share trip",
                tint = Color.LightGray,
            )
        }) as Function2<Composer, Int, Unit>

    internal val deleteIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1024811848, false, @Composable {
            Icon(
                imageVector = Icons.Default.Delete,
                contentDescription = "Delete trip",
                tint = Color(0xFFFF6B6B),
            )
        }) as Function2<Composer, Int, Unit>
}
