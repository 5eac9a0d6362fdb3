/*
 * Holds the screen's fixed composable lambdas as properties of one object, so each lambda is
 * created once and the same instance is passed on every recomposition instead of a new one being
 * allocated. Most take a RowScope receiver, which fits the content slot of Material3 buttons. The
 * plain no-argument ones fit label slots such as a text field's label. The status labels route
 * through ReservedWidthLabel at the end of the file, which keeps a button the same width whichever
 * status text it shows.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.ui.draw.alpha
import androidx.compose.foundation.layout.PaddingValues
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

// Static composable lambdas used by TargetsScreen.
internal object TargetsScreenLambdas {
    /**
     * Shows a 16dp spinner with a 2dp stroke beside the message. The two are spaced 10dp apart and
     * centred vertically, so the small text lines up with the middle of the spinner.
     */
    val `resolvingTargetsHint`: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = {
                CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
                Text("Resolving targets from config via SIMBAD…", style = MaterialTheme.typography.bodySmall)
            }
        )
    }

    /**
     * The RowScope receiver adds nothing to a single Text, but it gives the lambda the exact type
     * a button's content parameter expects.
     */
    val `objectLookupHint`: @Composable RowScope.() -> Unit = {
        Text("Object Lookup…")
    }

    val `manualEntryLabel`: @Composable RowScope.() -> Unit = {
        Text("Manual Entry…")
    }

    val `discoverTargetsLabel`: @Composable RowScope.() -> Unit = {
        Text("Discover Targets…")
    }

    val `reloadFromDiskLabel`: @Composable RowScope.() -> Unit = {
        Text("Reload from disk…")
    }

    val `reviewLabel`: @Composable RowScope.() -> Unit = {
        Text("Review…")
    }

    val `reviewActionLabel`: @Composable RowScope.() -> Unit = {
        Text("Review…")
    }

    val `fixOnSystemLabel`: @Composable RowScope.() -> Unit = {
        Text("Fix on System › Moon ›")
    }

    val `frameLabel`: @Composable RowScope.() -> Unit = {
        Text("Frame")
    }

    val `planAgainLabel`: @Composable RowScope.() -> Unit = {
        Text("Plan again")
    }

    val `resetToPlanOrderLabel`: @Composable RowScope.() -> Unit = {
        Text("Reset to plan order", style = MaterialTheme.typography.labelSmall)
    }

    val `frameButtonLabel`: @Composable RowScope.() -> Unit = {
        Text("Frame", style = MaterialTheme.typography.labelSmall)
    }

    val `displayNameLabel`: @Composable () -> Unit = {
        Text("Display name")
    }

    /**
     * Both arguments are the same string, so the reserved width is just the width of this label's
     * own text.
     */
    val `plannedStatusLabel`: @Composable RowScope.() -> Unit = {
        ReservedWidthLabel("→ Planned", "→ Planned")
    }

    /**
     * Reserves the width of "→ Planned" while showing "→ Active". A button that swaps between this
     * and plannedStatusLabel therefore measures the same in both states, and neighbouring controls
     * do not shift.
     */
    val `activeStatusLabel`: @Composable RowScope.() -> Unit = {
        ReservedWidthLabel("→ Active", "→ Planned")
    }

    val `astroBinLabel`: @Composable RowScope.() -> Unit = {
        Text("AstroBin", style = MaterialTheme.typography.labelSmall)
    }

    val `duplicateLabel`: @Composable RowScope.() -> Unit = {
        Text("Duplicate", style = MaterialTheme.typography.labelSmall)
    }

    /**
     * The error colour makes this glyph-only label read as a destructive action, even though it
     * has no words.
     */
    val `closeIconLabel`: @Composable RowScope.() -> Unit = {
        Text("✕", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
    }

    val `selectLabel`: @Composable RowScope.() -> Unit = {
        Text("Select…", style = MaterialTheme.typography.bodySmall)
    }

    val `refreshLabel`: @Composable RowScope.() -> Unit = {
        Text("Refresh", style = MaterialTheme.typography.labelSmall)
    }

    val `reserveVisitLabel`: @Composable RowScope.() -> Unit = {
        Text("Reserve a visit…", style = MaterialTheme.typography.labelSmall)
    }

    val `mosaicNameLabel`: @Composable () -> Unit = {
        Text("Mosaic name")
    }

    /**
     * Pairs with activeStatusInlineLabel in the same way as the plain status pair above, so
     * toggling between them keeps the width steady.
     */
    val `plannedStatusInlineLabel`: @Composable RowScope.() -> Unit = {
        ReservedWidthLabel("→ Planned", "→ Planned")
    }

    val `activeStatusInlineLabel`: @Composable RowScope.() -> Unit = {
        ReservedWidthLabel("→ Active", "→ Planned")
    }

    val `astroBinButtonLabel`: @Composable RowScope.() -> Unit = {
        Text("AstroBin", style = MaterialTheme.typography.labelSmall)
    }

    val `duplicateButtonLabel`: @Composable RowScope.() -> Unit = {
        Text("Duplicate", style = MaterialTheme.typography.labelSmall)
    }

    val `closeIconButtonLabel`: @Composable RowScope.() -> Unit = {
        Text("✕", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
    }

    val `addPanelLabel`: @Composable RowScope.() -> Unit = {
        Text("+ Add panel")
    }

    val `copyExposurePlanLabel`: @Composable RowScope.() -> Unit = {
        Text("Copy this panel's exposure plan to all")
    }

    val `removePanelLabel`: @Composable RowScope.() -> Unit = {
        Text("Remove panel", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
    }

    val `completeLabel`: @Composable RowScope.() -> Unit = {
        Text("Complete")
    }

    /**
     * Draws nothing and ignores the PaddingValues it receives. It only fills a slot that requires
     * content of this shape.
     */
    val `emptyPanelContent`: @Composable (PaddingValues) -> Unit = {
    }

    val `addFilterLabel`: @Composable RowScope.() -> Unit = {
        Text("+ Add Filter")
    }

    /**
     * Uses bodySmall because this is a long explanatory note rather than a control label.
     */
    val `layoutNoteLabel`: @Composable () -> Unit = {
        Text("Laid out by an older NightFront or an AstroPM import, these mosaics' frames sit askew of their tiling in NINA.", style = MaterialTheme.typography.bodySmall)
    }

    val `closeLabel`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val `moveOptionLabel`: @Composable RowScope.() -> Unit = {
        Text("(b) Move the panels…")
    }

    val `unDismissLabel`: @Composable RowScope.() -> Unit = {
        Text("Un-dismiss")
    }

    val `leaveAndDismissLabel`: @Composable RowScope.() -> Unit = {
        Text("(c) Leave it and dismiss")
    }

    val `positionAngleLabel`: @Composable () -> Unit = {
        Text("NINA position angle, east of north")
    }

    val `xIconButtonLabel`: @Composable RowScope.() -> Unit = {
        Text("✕", color = MaterialTheme.colorScheme.error)
    }

    /**
     * With softWrap false and maxLines 1, the word always stays on a single line and never wraps
     * within a narrow slot.
     */
    val `defaultLabel`: @Composable () -> Unit = {
        Text("default", softWrap = false, maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }

}

/**
 * Shows [text] in a box as wide as [reserved], so a button keeps its width when its label switches
 * between the two.
 */
@Composable
internal fun ReservedWidthLabel(text: String, reserved: String) {
    // A Box takes the size of its largest child and centres each child here. Its width is
    // therefore whichever of the two strings is wider.
    Box(contentAlignment = Alignment.Center) {
        // At alpha 0 this Text is still measured and placed, so it takes up space without being
        // seen. For example, it holds the box at the width of "→ Planned" even while "→ Active" is
        // the visible text.
        Text(reserved, Modifier.alpha(0f))
        // Drawn over the invisible placeholder and centred. A shorter text gets equal blank space
        // on both sides, and a longer one widens the box itself.
        Text(text)
    }
}
