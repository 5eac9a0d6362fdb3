/*
 * Renders a table of comparison stars as a Compose column: a header row, one line per visible row,
 * then an optional show-more button. ComparisonStarTable picks the visible rows through
 * ComparisonRowBuilder and gives each line its selection state and click handler.
 * ComparisonStarLine lays out the cells, and FrameMarker draws the in-frame cell. The header and
 * the lines use the same padding, spacing and width token for each column, so cells line up under
 * their headers, and a width changed in one place must be changed in its pair.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.ui.ComparisonMessages
import com.taldarix.nightfront.ui.ComparisonRowBuilder
import com.taldarix.nightfront.ui.ComparisonStarRow

/**
 * A line is highlighted when its designation equals picked, so a null picked highlights none and
 * rows that share a designation highlight together. Lines are clickable only when onPick is given.
 */
@Composable
fun ComparisonStarTable(rows: List<ComparisonStarRow>, showAll: Boolean, onToggleAll: () -> Unit, modifier: Modifier = Modifier, picked: String? = null, onPick: ((String) -> Unit)? = null, onBounds: ((String, Rect) -> Unit)? = null) {
    // Only the visible subset depends on showAll; the full rows list is still used below, so the
    // show-more label is computed from the total count, not the trimmed one.
    val list = ComparisonRowBuilder.applyVisibleLimit(rows, showAll)
    Column(modifier = modifier.fillMaxWidth()) {
        ComparisonStarHeaderRow(
            onBounds = onBounds
        )
        // Only the line at index 0 receives onBounds, so the line keys star, v, bv and frame are
        // passed on for the first line alone, and an empty list passes on only the header keys.
        // Each click lambda is remembered against pick and row, so a line keeps the same lambda
        // across recompositions until one of them changes.
        list.forEachIndexed { index, row ->
            ComparisonStarLine(row = row, selected = row.designation == picked, onClick = onPick?.let { pick ->
                remember(pick, row) { { pick.invoke(row.designation) } }
            }, onBounds = if (index == 0) onBounds else null)
        }
        // When showMoreLabel returns null, no button is drawn. Because showAll is a parameter, the
        // table changes only if the caller updates it from onToggleAll.
        ComparisonRowBuilder.showMoreLabel(rows.size, showAll)?.let { text ->
            TextButton(onClick = onToggleAll) {
                Text(text = text)
            }
        }
    }
}

/**
 * Each header cell is tagged with a head: key, kept apart from the line keys, and uses the same
 * width and alignment as its matching cell in ComparisonStarLine.
 */
@Composable
private fun ComparisonStarHeaderRow(onBounds: ((String, Rect) -> Unit)?) {
    val style = MaterialTheme.typography.labelSmall
    val int = MaterialTheme.colorScheme.onSurfaceVariant
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = DimensionTokens.padding), horizontalArrangement = Arrangement.spacedBy(DimensionTokens.columnSpacing)) {
        ColumnHeader(label = "Star", tip = "The catalog's name, or its J2000 position when the catalog gives none", modifier = Modifier.weight(1f).withSemantics("head:star", onBounds), style = style, color = int)
        ColumnHeader(label = "V", tip = "Johnson V magnitude from the catalog; smaller is brighter", modifier = Modifier.width(DimensionTokens.rowHeight).withSemantics("head:v", onBounds), style = style, color = int, textAlign = TextAlign.End)
        ColumnHeader(label = "B−V", tip = "Color index B−V from the catalog, — when it has none; larger is redder", modifier = Modifier.width(DimensionTokens.iconSize).withSemantics("head:bv", onBounds), style = style, color = int, textAlign = TextAlign.End)
        ColumnHeader(label = "In frame", tip = "Filled: in the frame, less 5 % of each edge; hollow: outside it; —: no frame", modifier = Modifier.width(DimensionTokens.headerHeight).withSemantics("head:frame", onBounds), style = style, color = int, textAlign = TextAlign.Center)
    }
}

/**
 * Selected lines are drawn on secondaryContainer and the rest on surface. The clickable modifier
 * is added only for a non-null onClick, so lines without one get no click handling.
 */
@Composable
private fun ComparisonStarLine(row: ComparisonStarRow, selected: Boolean, onClick: (() -> Unit)?, onBounds: ((String, Rect) -> Unit)?) {
    val style = MaterialTheme.typography.bodySmall
    val int = (if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface)
    val composed = if (onClick != null) Modifier.fillMaxWidth().clickable(onClick = onClick) else Modifier.fillMaxWidth()
    Surface(modifier = composed, color = int) {
        Row(modifier = Modifier.padding(horizontal = DimensionTokens.padding, vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(DimensionTokens.columnSpacing), verticalAlignment = Alignment.CenterVertically) {
            Text(text = ComparisonMessages.splitCoordinates(row.designation), modifier = Modifier.weight(1f).withSemantics("star", onBounds), style = style)
            Text(text = ComparisonMessages.formatTwoDecimals(row.vMag), modifier = Modifier.width(DimensionTokens.rowHeight).withSemantics("v", onBounds), textAlign = TextAlign.End, style = style)
            Text(text = ComparisonMessages.formatOptionalDecimal(row.bMinusV), modifier = Modifier.width(DimensionTokens.iconSize).withSemantics("bv", onBounds), textAlign = TextAlign.End, style = style)
            // The frame cell is a centered Box so the marker sits mid-column under the centered
            // header label.
            Box(modifier = Modifier.width(DimensionTokens.headerHeight).withSemantics("frame", onBounds), contentAlignment = Alignment.Center) {
                FrameMarker(inField = row.inField)
            }
        }
    }
}

/**
 * inField has three states: null shows a dash, false a 1.5 dp primary ring, true a filled primary
 * disc. The two markers carry content descriptions, since their shape alone gives the state.
 */
@Composable
private fun FrameMarker(inField: Boolean?) {
    val int = MaterialTheme.colorScheme.primary
    when (inField) {
        null -> Text(text = "—", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        false -> Box(modifier = Modifier.size(DimensionTokens.markerSize).border(1.5.dp, int, CircleShape).semantics { contentDescription = "outside the frame" })
        true -> Box(modifier = Modifier.size(DimensionTokens.markerSize).background(int, CircleShape).semantics { contentDescription = "in the frame" })
    }
}
