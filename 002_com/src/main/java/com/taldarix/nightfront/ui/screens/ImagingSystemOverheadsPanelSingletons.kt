/*
 * Supplies prebuilt composable slot contents for an overheads panel: a muted hint, three option
 * labels, a link and an apply label. As object properties, each lambda is created once and reused,
 * and theme values are read only when it is invoked in composition.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object ImagingSystemOverheadsPanelSingletons {
    /**
     * The small body style and variant surface color mark this hint as secondary to the option
     * labels.
     */
    val slewTimeHint: @Composable () -> Unit = {
        Text(
            "Time the scheduler reserves for slews, flips, dithers and refocusing",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    /**
     * All three option labels share the medium body style so they line up as one choice set.
     */
    val periodicOption: @Composable () -> Unit = { Text("Periodic, every N hours", style = MaterialTheme.typography.bodyMedium) }
    val filterChangeOption: @Composable () -> Unit = { Text("On every filter change", style = MaterialTheme.typography.bodyMedium) }
    val afterSlewOption: @Composable () -> Unit = { Text("After every slew", style = MaterialTheme.typography.bodyMedium) }
    /**
     * Only the link and the button take an RowScope receiver; the hint and options are plain slots.
     */
    val seeAnalysisLink: @Composable RowScope.() -> Unit = { Text("See Analysis › Overheads ›") }
    val applyButton: @Composable RowScope.() -> Unit = { Text("Apply") }
}
