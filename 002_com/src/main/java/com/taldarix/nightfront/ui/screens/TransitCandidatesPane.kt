package com.taldarix.nightfront.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.app.ReservationConfig
import com.taldarix.nightfront.ui.Conditions
import com.taldarix.nightfront.ui.HeaderTips
import com.taldarix.nightfront.ui.TransitColumn
import com.taldarix.nightfront.ui.TransitRow
import com.taldarix.nightfront.ui.TransitSort
import com.taldarix.nightfront.ui.TransitState
import com.taldarix.nightfront.ui.components.columnHeaderContent
import com.taldarix.nightfront.ui.components.drawColumnHeader
import com.taldarix.nightfront.ui.components.hoverTip
import com.taldarix.nightfront.ui.components.withSemantics
import com.taldarix.nightfront.ui.sky.ReservationActions

/**
 * Filter checkbox with its [tip] shown on hover.
 */
@Composable
private fun TransitFilterCheckbox(
    label: String,
    tip: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    hoverTip(tip) {
        TransitFilterCheckboxContent(onChange, checked, label)
    }
}

/**
 * Status line for a host's comparison stars: the status text, a lookup of the stars
 * when the status offers one, and, given frame entries, an action that opens the Sky
 * map framed on the host. The outcome of the last lookup is kept per host id and
 * shown below the line.
 */
@Composable
fun ComparisonStatusLine(
    state: TransitState,
    rc: ReservationConfig,
    frameEntries: ReservationActions?,
    onFramed: () -> Unit = {},
) {
    val status = state.comparisonStatus(rc)
    val id = rc.id

    // Keyed on the host id, so switching to another host starts with no outcome, while the same
    // host keeps its last outcome across recompositions.
    val finding = remember(id) { mutableStateOf<String?>(null) }

    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val statusText = status.text
        val statusColor = if (status.warn) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
        // With fill false the status text takes at most the space left over and wraps, so the
        // buttons keep their width; short text doesn't stretch the row.
        Text(modifier = Modifier.weight(1.0f, false),
            text = statusText,
            color = statusColor,
            style = MaterialTheme.typography.bodyMedium,
        )

        val hostId = rc.id
        // The lookup needs both an action offered by the status and a host id; otherwise no button
        // is shown.
        if (status.action != null && hostId != null) {
            hoverTip("Look up stars of similar brightness and color around the host " +
                    "(VizieR; PixInsight's local catalogs, then SIMBAD as fallbacks) " +
                    "and count them in this rig's frame") {
                ComparisonLookupButton(finding, state, hostId, status)
            }
        }

        if (frameEntries != null && hostId != null && Conditions.bothTrue(true, true)) {
            hoverTip("Open the Sky map's Frame mode on the host with this rig's " +
                    "frame, the comparison stars marked and the night set") {
                // This button gets the same finding state as the lookup button, so the line below
                // shows the outcome from either one.
                ComparisonActionButton(finding, frameEntries, hostId, onFramed)
            }
        }
    }

    val outcome = finding.value
    // Nothing is drawn below the row until an outcome has been stored for this host.
    if (outcome != null) {
        Text(
            text = outcome,
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Table of transit rows laid out inside a [BoxWithConstraints]; [sort] and [onSort]
 * make its headers sortable, [detail] renders a row's details.
 */
@Composable
fun TransitTable(rows: List<TransitRow>, selectedKey: String?, onSelect: (TransitRow) -> Unit, modifier: Modifier = Modifier, onBounds: ((String, androidx.compose.e.g.g) -> Unit)? = null, sort: TransitSort? = null, onSort: ((TransitColumn) -> Unit)? = null, detail: @Composable (TransitRow, Set<Symbol>) -> Unit = { _, _ -> },) {
    BoxWithConstraints(modifier = modifier) {
        TransitTableContent(onBounds, sort, onSort, rows, selectedKey, onSelect, detail)
    }
}

@Composable
private fun TransitHeaderCell(
    name: String,
    label: String,
    tip: String,
    modifier: Modifier,
    onBounds: (String, androidx.compose.e.g.g) -> Unit,
    column: TransitColumn,
    sort: TransitSort?,
    onSort: ((TransitColumn) -> Unit)?,
) {
    // Without a sort handler the header is a plain label with its tip.
    if (onSort == null) {
        // The "head:$name" tag matches the sortable branch, so bounds are reported whether or not
        // the header can be clicked.
        drawColumnHeader(label, tip, withSemantics(modifier, "head:$name", onBounds),
            MaterialTheme.typography.labelSmall, MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // This is false when there is no sort, so no header is marked as sorted.
    val sorted = sort?.column == column
    val hint = HeaderTips.withSortHint(tip)

    columnHeaderContent(hint,
        withSemantics(modifier, "head:$name", onBounds).clickable { dispatchEvent(onSort, column) },
    ) {
        renderHeaderCell(sorted, label, sort)
    }
}
