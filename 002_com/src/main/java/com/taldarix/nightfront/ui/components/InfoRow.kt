/*
 * Lays out one full-width row with the label at the start and the value at the end, and passes the
 * label through HoverTip along with the optional tooltip.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * A single labelled line of information: label, value beside it, with an
 * optional hover tooltip on the label.
 */
@Composable
fun InfoRow(
    label: String,
    value: String, tooltip: String? = null
) {
    // Spreading the space between the two texts across the full width pushes the value to the far
    // edge.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The tooltip is passed on as given, even when it is null.
        HoverTip(tooltip){
            Text(label, color = MaterialTheme.colorScheme.onSurface, style = MaterialTheme.typography.bodyMedium)
        }
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}
