package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ninalog.OverheadSetting
import com.taldarix.nightfront.ninalog.RowStyle
import com.taldarix.nightfront.ninalog.TableView

/**
 * A pre-built table of the Analysis pages: the headers, then each row's cells at [weights], a
 * greyed row dimmed, its note under it, and in a last column of [applyWeight] its Apply button
 * (or its label alone, such as "Applied"); a table whose rows offer none has no such column.
 */
@Composable
fun OverheadSettingsTable(
    table: TableView,
    weights: List<Float>,
    onApply: (OverheadSetting) -> Unit,
    applyWeight: Float = 1f,
) {
    val hasApply = table.rows.any { it.applyLabel != null }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(Modifier.fillMaxWidth()) {
            table.headers.forEachIndexed { i, header ->
                Text(header, Modifier.weight(weights.getOrElse(i) { 1f }), style = MaterialTheme.typography.labelMedium)
            }
            if (hasApply) Box(Modifier.weight(applyWeight))
        }
        for (row in table.rows) {
            val color =
                if (row.style == RowStyle.GREYED) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                row.cells.forEachIndexed { i, cell ->
                    Text(cell, Modifier.weight(weights.getOrElse(i) { 1f }), color = color, style = MaterialTheme.typography.bodySmall)
                }
                if (hasApply) Box(Modifier.weight(applyWeight)) {
                    val apply = row.apply
                    if (apply != null) {
                        TextButton(onClick = { onApply(apply) }) { Text(row.applyLabel ?: "Apply") }
                    } else {
                        row.applyLabel?.let { Text(it, color = color, style = MaterialTheme.typography.bodySmall) }
                    }
                }
            }
            row.note?.let { Text(it, color = MaterialTheme.colorScheme.secondary, style = MaterialTheme.typography.bodySmall) }
        }
    }
}
