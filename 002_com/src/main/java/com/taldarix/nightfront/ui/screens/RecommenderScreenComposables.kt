/*
 * Supplies the recommender screen's fixed texts as composable lambdas. Only suggestionText takes
 * no receiver, so it can be placed in any composable, while the others need a RowScope, as button
 * or row content does.
 */
package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object RecommenderScreenComposables {
    val suggestionText: @Composable () -> Unit = {
        Text(
            "Suggests which Planned targets to move to Active, to fill the open time.",
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    val analyzeButton: @Composable (RowScope.() -> Unit) = {
        Text("Analyze")
    }
    val targetLabel: @Composable (RowScope.() -> Unit) = {
        Text(
            "Target",
            style = MaterialTheme.typography.titleSmall,
        )
    }
    /**
     * Uses titleSmall like targetLabel, so the two labels render at the same size.
     */
    val activeButton: @Composable (RowScope.() -> Unit) = {
        Text(
            "→ Active",
            style = MaterialTheme.typography.titleSmall,
        )
    }
}
