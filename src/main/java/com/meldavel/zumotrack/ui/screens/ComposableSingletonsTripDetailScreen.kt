/*
 * Supplies the fixed back, save and edit-name icons and the trip name label for the trip detail
 * screen. Each entry is a composableLambdaInstance with its own group key, cast to a Function2 of
 * Composer and Int. Those casts are why unchecked-cast warnings are suppressed for the whole file.
 */
@file:Suppress("UNCHECKED_CAST")

package com.meldavel.zumotrack.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

// Shared, stateless composable lambdas used by TripDetailScreen.
object `ComposableSingletons$TripDetailScreenKt` {

    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so the back icon points the right
     * way without a layout check.
     */
    internal val backIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1570142723, false, @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Back",
                tint = Color.White,
            )
        }) as Function2<Composer, Int, Unit>

    /**
     * This label has the same text and colour as the trip name labels in the other screen objects.
     * It is still a separate value with its own key.
     */
    internal val tripNameLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(317268454, false, @Composable {
            Text(
                text = "Trip Name",
                color = Color.Gray,
            )
        }) as Function2<Composer, Int, Unit>

    internal val saveIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-374881302, false, @Composable {
            Icon(
                imageVector = Icons.Default.Check,
                contentDescription = "Save",
                tint = Color(0xFF4CAF50),
            )
        }) as Function2<Composer, Int, Unit>

    internal val editNameIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(598227507, false, @Composable {
            Icon(
                imageVector = Icons.Default.Edit,
                contentDescription = "Edit Name",
                tint = Color.LightGray,
            )
        }) as Function2<Composer, Int, Unit>
}
