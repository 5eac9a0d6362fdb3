/*
 * Holds the transit candidates pane's fixed labels as composable lambdas, each created once when
 * this object is first used, so every reference hands out the same lambda instance. Lambdas with a
 * RowScope receiver fit row-scoped content slots. The others take no receiver.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.taldarix.nightfront.ui.TripDetails

/**
 * Pre-built slot lambdas for the transit candidates pane.
 */
internal object TransitCandidatesPaneSingletons {


    /**
     * Has no RowScope receiver, so it fits slots typed as a plain composable rather than row
     * content.
     */
    internal val nightLabel: @Composable () -> Unit = { Text("Night") }

    internal val prevIcon: @Composable RowScope.() -> Unit = { Text("◀") }

    internal val nextIcon: @Composable RowScope.() -> Unit = { Text("▶") }

    /**
     * The start padding is 8 dp on the leading side, so it follows layout direction.
     */
    internal val baselineText: @Composable () -> Unit = {
        Text("Baseline", modifier = Modifier.padding(start = 8.dp))
    }

    internal val planNightButton: @Composable RowScope.() -> Unit = { Text("Plan night") }

    /**
     * The typography is read from MaterialTheme each time the lambda composes, so it follows the
     * theme at the call site rather than a value fixed when the object was built.
     */
    internal val startExposureButton: @Composable () -> Unit = {
        Text("Start exposure", style = MaterialTheme.typography.bodySmall)
    }

    internal val refreshButton: @Composable RowScope.() -> Unit = { Text("Refresh") }

    internal val maxExposureButton: @Composable () -> Unit = {
        Text("Max exposure", style = MaterialTheme.typography.bodySmall)
    }

    internal val defocusButton: @Composable () -> Unit = {
        Text("Defocus", style = MaterialTheme.typography.bodySmall)
    }

    internal val reserveFloorButton: @Composable RowScope.() -> Unit = { Text("Reserve to the floor") }

    internal val reserveButton: @Composable RowScope.() -> Unit = { Text("Reserve") }

    internal val frameOnSkyMapButton: @Composable RowScope.() -> Unit = { Text("Frame on Sky map") }

    // Renders nothing for the given details and set.
    internal val emptySetContent: @Composable (TripDetails, Set<*>) -> Unit = { _, _ -> }
}
