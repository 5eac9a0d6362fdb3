package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.discovery.Candidate

private const val CardSpacing: Float = 0f

/** One result row: the candidate's columns followed by its frame, AstroBin and promote actions. */
@Composable
private fun CandidateRow(
    candidate: Candidate,
    alreadyAdded: Boolean,
    onPromote: () -> Unit,
    onFrame: (() -> Unit)?,
    onAstroBin: () -> Unit,
) {
    // Each column takes a share of the row in proportion to its weight. The weights add up to
    // 13.7, so the actions get 3.3/13.7, about 24% of the width left after spacing.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One text style shared by the row's columns.
        val rowStyle = MaterialTheme.typography.bodySmall
        // Ellipsized to one line so a long name cannot make this row taller than the others.
        Text(
            candidate.obj.name,
            modifier = Modifier.weight(2.4f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = rowStyle,
        )
        Text(
            typeLabel(candidate.obj.type),
            modifier = Modifier.weight(1.0f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = rowStyle,
        )
        // String.format uses the default locale, so the decimal separator may be a comma; 0.12345
        // shows as "0.123".
        Text(String.format("%.3f", candidate.score), modifier = Modifier.weight(0.7f), style = rowStyle)
        // Hours are rounded to whole numbers, so 4.6 shows as "5 h".
        Text(String.format("%.0f h", candidate.expectedClearHours), modifier = Modifier.weight(0.7f), style = rowStyle)
        Text(String.format("%.2f", candidate.framing.coverage), modifier = Modifier.weight(0.6f), style = rowStyle)
        Text(candidate.framing.grid.label, modifier = Modifier.weight(0.6f), style = rowStyle)
        // Primary when the candidate is detectable, outline otherwise.
        Text(
            formatSurfaceBrightness(candidate),
            modifier = Modifier.weight(0.6f),
            color = if (candidate.detectability.isDetectable) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outline,
            style = rowStyle,
        )
        // Apparent size in arcminutes, left blank where none is known.
        Text(
            candidate.obj.sizeArcmin?.let { String.format("%.0f'", it) } ?: "—",
            modifier = Modifier.weight(0.7f),
            style = rowStyle,
        )
        // Distance shows one decimal, or a dash when unknown.
        Text(
            candidate.obj.distance?.let { String.format("%.1f", it) } ?: "—",
            modifier = Modifier.weight(0.6f),
            style = rowStyle,
        )
        Text(
            describeFlags(candidate),
            modifier = Modifier.weight(1.1f),
            color = MaterialTheme.colorScheme.primary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            formatAliases(candidate),
            modifier = Modifier.weight(1.4f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = rowStyle,
        )
        // Actions, packed end to end.
        Row(
            modifier = Modifier.weight(3.3f).width(CardSpacing.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The frame action is left out entirely when no handler is given, so the remaining
            // actions shift left.
            if (onFrame != null) {
                HoverTip("Frame it on the Sky map, at the grid the search chose") {
                    candidateRowFirstAction(onFrame)
                }
            }
            HoverTip("Images of it on AstroBin") {
                candidateRowSecondAction(onAstroBin)
            }
            // Once the candidate is on the list, the promote action is replaced by a label, so it
            // is not offered again.
            if (alreadyAdded) {
                Text(
                    "on list",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            } else {
                HoverTip("Add it to your Planned list") {
                    candidateRowThirdAction(onPromote)
                }
            }
        }
    }
}
