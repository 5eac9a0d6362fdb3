/*
 * Holds fixed-text slot content for the targets screen as lambda values on a Kotlin object, so the
 * caller passes the same instance on every recomposition instead of building a new lambda. Most
 * values take a RowScope receiver, the type that Material 3 button content slots expect. The
 * values typed () -> Unit fit slots without a receiver, and panelPlaceholder fits a Box content
 * slot. None of them reads parameters or state. Their typography and colors are looked up from
 * MaterialTheme when each lambda runs, so they follow the theme in effect at the call site, not at
 * object initialisation.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Zero-capture `@Composable` slot lambdas used by `TargetsScreen.kt`, each created once and
 * shared by its call site.
 */
internal object TargetsScreenSingletons {
    /**
     * This value takes no receiver, so it builds its own Row. It uses 12 dp horizontal and 8 dp
     * vertical padding, and 10 dp spacing between the spinner and the caption.
     */
    val resolvingTargets: @Composable () -> Unit = @Composable {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No progress value is passed, so the spinner is indeterminate. The 2 dp stroke keeps
            // the line in proportion to the 16 dp size.
            CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
            Text(
                "Resolving targets from config via SIMBAD…",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }

    val objectLookup: @Composable RowScope.() -> Unit = @Composable {
        Text("Object Lookup…")
    }

    val manualEntry: @Composable RowScope.() -> Unit = @Composable {
        Text("Manual Entry…")
    }

    val discoverTargets: @Composable RowScope.() -> Unit = @Composable {
        Text("Discover Targets…")
    }

    val reloadFromDisk: @Composable RowScope.() -> Unit = @Composable {
        Text("Reload from disk…")
    }

    val review: @Composable RowScope.() -> Unit = @Composable {
        Text("Review…")
    }

    /**
     * It renders exactly what review renders but is a separate object, so its call site does not
     * share the lambda instance with review's call site.
     */
    val reviewAgain: @Composable RowScope.() -> Unit = @Composable {
        Text("Review…")
    }

    val frame: @Composable RowScope.() -> Unit = @Composable {
        Text("Frame")
    }

    val planAgain: @Composable RowScope.() -> Unit = @Composable {
        Text("Plan again")
    }

    /**
     * The labelSmall style here and on the buttons below makes their text smaller than the plain
     * Text labels above.
     */
    val resetToPlanOrder: @Composable RowScope.() -> Unit = @Composable {
        Text("Reset to plan order", style = MaterialTheme.typography.labelSmall)
    }

    val frameButton: @Composable RowScope.() -> Unit = @Composable {
        Text("Frame", style = MaterialTheme.typography.labelSmall)
    }

    val displayName: @Composable () -> Unit = @Composable {
        Text("Display name")
    }

    /**
     * Both planned and active pass "→ Planned" as the second argument, so the pair share that
     * argument and differ only in the first text.
     */
    val planned: @Composable RowScope.() -> Unit = @Composable {
        ReservedWidthLabel("→ Planned", "→ Planned")
    }

    /**
     * The first text is "→ Active", while the second argument stays "→ Planned", matching planned.
     */
    val active: @Composable RowScope.() -> Unit = @Composable {
        ReservedWidthLabel("→ Active", "→ Planned")
    }

    val astroBin: @Composable RowScope.() -> Unit = @Composable {
        Text("AstroBin", style = MaterialTheme.typography.labelSmall)
    }

    val duplicate: @Composable RowScope.() -> Unit = @Composable {
        Text("Duplicate", style = MaterialTheme.typography.labelSmall)
    }

    /**
     * The cross uses the theme's error color, which sets it apart from the neutral labels beside
     * it.
     */
    val removeIcon: @Composable RowScope.() -> Unit = @Composable {
        Text(
            "✕",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    val select: @Composable RowScope.() -> Unit = @Composable {
        Text("Select…", style = MaterialTheme.typography.bodySmall)
    }

    val mosaicName: @Composable () -> Unit = @Composable {
        Text("Mosaic name")
    }

    /**
     * This value and the four after it repeat planned, active, astroBin, duplicate and removeIcon
     * exactly, as distinct instances for a second group of call sites.
     */
    val plannedSecondary: @Composable RowScope.() -> Unit = @Composable {
        ReservedWidthLabel("→ Planned", "→ Planned")
    }

    val activeSecondary: @Composable RowScope.() -> Unit = @Composable {
        ReservedWidthLabel("→ Active", "→ Planned")
    }

    val astroBinSecondary: @Composable RowScope.() -> Unit = @Composable {
        Text("AstroBin", style = MaterialTheme.typography.labelSmall)
    }

    val duplicateSecondary: @Composable RowScope.() -> Unit = @Composable {
        Text("Duplicate", style = MaterialTheme.typography.labelSmall)
    }

    val removeIconSecondary: @Composable RowScope.() -> Unit = @Composable {
        Text(
            "✕",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    val addPanel: @Composable RowScope.() -> Unit = @Composable {
        Text("+ Add panel")
    }

    val copyPanelPlan: @Composable RowScope.() -> Unit = @Composable {
        Text("Copy this panel's exposure plan to all")
    }

    /**
     * The error color with labelSmall gives this destructive action the same look as removeIcon.
     */
    val removePanel: @Composable RowScope.() -> Unit = @Composable {
        Text(
            "Remove panel",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    // Intentionally empty content slot.
    val panelPlaceholder: @Composable BoxScope.() -> Unit = @Composable {}

    val addFilter: @Composable RowScope.() -> Unit = @Composable {
        Text("+ Add Filter")
    }

    val close: @Composable RowScope.() -> Unit = @Composable {
        Text("Close")
    }

    val movePanelsHint: @Composable RowScope.() -> Unit = @Composable {
        Text("(b) Move the panels…")
    }

    val unDismiss: @Composable RowScope.() -> Unit = @Composable {
        Text("Un-dismiss")
    }

    val leaveAndDismiss: @Composable RowScope.() -> Unit = @Composable {
        Text("(c) Leave it and dismiss")
    }

    /**
     * This value takes no receiver, like displayName and mosaicName, so it fits label slots rather
     * than button content.
     */
    val positionAngleLabel: @Composable () -> Unit = @Composable {
        Text("NINA position angle, east of north")
    }

    /**
     * Unlike removeIcon, this cross keeps the default text style and only takes the error color.
     */
    val closeIcon: @Composable RowScope.() -> Unit = @Composable {
        Text("✕", color = MaterialTheme.colorScheme.error)
    }

    /**
     * softWrap = false and maxLines = 1 keep the word on a single line in a narrow slot. Any
     * excess is cut off, since Text clips overflow by default.
     */
    val defaultLabel: @Composable () -> Unit = @Composable {
        Text("default", softWrap = false, maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }
}
