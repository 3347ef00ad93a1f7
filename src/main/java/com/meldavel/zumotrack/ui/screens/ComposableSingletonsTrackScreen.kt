/*
 * Holds the fixed text and icon pieces that the trip-tracking screen puts in its dialogs and
 * controls: rename and end-trip dialog text and buttons, the route and rename icons, and the
 * start, pause, resume and stop labels. Kotlin builds the object on first access, and each entry
 * is then handed out as the same value, so no entry reads state. Button labels are RowScope
 * receiver lambdas. The other entries are composableLambdaInstance values cast to a Function2 of
 * Composer and Int. Generic erasure stops the compiler from checking those casts, and the
 * file-wide suppression hides that warning.
 */
@file:Suppress("UNCHECKED_CAST")

package com.meldavel.zumotrack.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ZoomOutMap
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Shared, stateless composable lambdas used by TrackScreen.
object `ComposableSingletons$TrackScreenKt` {

    /**
     * Each entry is created once per process and reused on every composition. In a
     * composableLambdaInstance entry the first argument is the group key, so every such instance
     * in this object needs a distinct one. Passing false leaves it untracked, which suits a body
     * that reads no state. RowScope entries are plain composable lambda values.
     */
    internal val renameSaveLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Save",
                color = Color(0xFF4CAF50),
                fontWeight = FontWeight.Bold,
            )
    }

    /**
     * This label sets no font weight, so its weight comes from the ambient text style at the call
     * site.
     */
    internal val renameCancelLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancel",
                color = Color.LightGray,
            )
    }

    /**
     * A RowScope lambda cannot fill a slot that has no receiver, so this entry uses the Function2
     * form. Only the raw Function2 type is checked at the cast. A wrong type argument would fail
     * when the entry is called, not here.
     */
    internal val renameTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1479584878, false, @Composable {
            Text(
                text = "Rename Trip",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }) as Function2<Composer, Int, Unit>

    /**
     * Only the colour is set, so the font size and weight come from LocalTextStyle wherever this
     * label is placed.
     */
    internal val tripNameLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-662264909, false, @Composable {
            Text(
                text = "Trip Name",
                color = Color.Gray,
            )
        }) as Function2<Composer, Int, Unit>

    internal val endTripConfirmLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "End trip",
                color = Color(0xFFE53935),
                fontWeight = FontWeight.Bold,
            )
    }

    /**
     * This has the same text and colour as the Save dialog's Cancel entry, but it is a separate
     * instance. Editing one does not change the other.
     */
    internal val endTripCancelLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cancel",
                color = Color.LightGray,
            )
    }

    /**
     * This key differs from renameTitle's key. A copied entry must get a new key, not keep the one
     * it was copied from.
     */
    internal val endTripTitle: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1094218095, false, @Composable {
            Text(
                text = "End trip?",
                color = Color.White,
                fontWeight = FontWeight.Bold,
            )
        }) as Function2<Composer, Int, Unit>

    /**
     * Nothing here reads trip state. This wording has to be kept in step by hand with whatever the
     * end-trip action does.
     */
    internal val endTripMessage: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1974503410, false, @Composable {
            Text(
                text = "This trip cannot be resumed after it is ended.",
                color = Color.LightGray,
            )
        }) as Function2<Composer, Int, Unit>

    /**
     * This icon has no size modifier, so it takes the Icon default size, unlike showRouteIcon and
     * renameIcon. Its contentDescription is the label that accessibility services announce.
     */
    internal val closeRouteIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1523807472, false, @Composable {
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Close full route",
                tint = Color.White,
            )
        }) as Function2<Composer, Int, Unit>

    /**
     * This label sets neither colour nor weight, so the enclosing button's content colour and text
     * style decide how it looks.
     */
    internal val grantPermissionLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Grant Permission")
    }

    internal val showRouteIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-429647023, false, @Composable {
            Icon(
                imageVector = Icons.Default.ZoomOutMap,
                contentDescription = "Show full route",
                modifier = Modifier.size(20.dp),
                tint = Color.White,
            )
        }) as Function2<Composer, Int, Unit>

    /**
     * This icon is 18.dp. The trips screen object has its own rename icon at 15.dp, and the two
     * are sized separately.
     */
    internal val renameIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1540120064, false, @Composable {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Rename trip",
                modifier = Modifier.size(18.dp),
                tint = Color.Gray,
            )
        }) as Function2<Composer, Int, Unit>

    /**
     * The resume, pause, stop and start-tracking labels each repeat the same style: white, 15.sp,
     * bold. A style change must be made in all four.
     */
    internal val resumeLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Resume",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
    }

    internal val pauseLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Pause",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
    }

    internal val stopLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Stop",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
    }

    internal val startTrackingLabel: @Composable RowScope.() -> Unit = {
            Text(
                text = "Start Tracking",
                color = Color.White,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
            )
    }
}
