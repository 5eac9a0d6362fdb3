/*
 * Builds the Compose panels that show catalog objects and Discovery results on the sky map.
 * SkyDiscoveryResultsChip only reports clicks through the lambdas it is given, so the caller owns
 * the ranking position and the overlay itself. SkyCatalogCard combines the selected object, the
 * catalog state's fit for the current sizing and an optional Discovery overlay into facts, notes
 * and actions inside one scrolling column. Its only local state is the AstroBin link error, which
 * is recreated whenever the object changes. When the card's actions carry an analysis state,
 * ObjectCharts adds the object's charts for the current date at the observing location.
 */
package com.taldarix.nightfront.ui.sky

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.skymap.SkyLabelSelector as CatalogNames
import com.taldarix.nightfront.skymap.ShapeFactory as CatalogShapes
import com.taldarix.nightfront.skymap.ObservingPlan as DiscoveryOverlay
import com.taldarix.nightfront.skymap.CatalogSizing as FrameSizing
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.AstroBinLinks as ExternalLinks
import com.taldarix.nightfront.ui.components.CardCharts
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.components.rememberMaxNightHours
import com.taldarix.nightfront.ui.components.rememberTonightInputs
import com.taldarix.nightfront.ui.components.typeLabel
import com.taldarix.nightfront.ui.sky.CatalogLabels as SkyCatalogText
import com.taldarix.nightfront.ui.sky.SkyViewModel as SkyCatalogState
import java.time.LocalDate
import java.util.Locale

// Catalog panels of the sky map: the filter drawer and its button, the
// Discovery results chip, the card of a selected object with its charts, and
// the small rows they are built from (CheckRow, Label, KeyValue, NumberBox,
// Note).

/** Width of the catalog drawer sheet, shared with its callers. */
internal val panelWidth = 300.dp

/** Width of the ▲/▼ step buttons. */
private val chipGap = 32.dp

/** Content padding of the ▲/▼ step buttons. */
private val chipPadding = PaddingValues(horizontal = 6.dp, vertical = 8.dp)

/**
 * Header of Discovery's results on the map: optional ▲/▼ steps through the
 * ranking, the results summary, and Clear. Clear only removes the overlay;
 * Discovery's own list is untouched.
 */
@Composable internal fun SkyDiscoveryResultsChip(
    overlay: DiscoveryOverlay,
    shown: Boolean,
    onClear: () -> Unit,
    onStep: ((Boolean) -> Unit)? = null,
    /** Whether a step that way is possible (true = to the next-ranked result). */
    canStep: (Boolean) -> Boolean = { false },
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The step buttons appear only while the overlay is shown and a step handler exists;
        // otherwise the row holds just the header and Clear.
        if (shown && onStep != null) {
            HoverTip("Frames the result ranked one higher (#5 to #4), " +
                    "as its Frame in Discovery does. Page Up does the same.") {
                // false steps toward the higher rank, the smaller number. canStep defaults to
                // returning false, so a caller that passes onStep without canStep gets both
                // buttons disabled.
                TextButton(
                    onClick = { onStep(false) },
                    modifier = Modifier.width(chipGap),
                    enabled = canStep(false),
                    contentPadding = chipPadding,
                ) { Text("▲") }
            }
            // true steps toward the next-ranked result, the larger number.
            HoverTip("Frames the next-ranked result (#5 to #6), as its " +
                    "Frame in Discovery does. Page Down does the same.") {
                TextButton(
                    onClick = { onStep(true) },
                    modifier = Modifier.width(chipGap),
                    enabled = canStep(true),
                    contentPadding = chipPadding,
                ) { Text("▼") }
            }
        }
        // The full summary lives in the tooltip because the header below is cut to one line of at
        // most 200 dp.
        HoverTip(DiscoveryText.resultsSummary(overlay)) {
            // The colour shows whether the overlay is on the map: primary while shown, muted
            // otherwise.
            Text(
                DiscoveryText.resultsHeader(overlay, shown),
                Modifier.widthIn(max = 200.dp),
                color = if (shown) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        HoverTip("Removes the Discovery results from the map. " +
                "Discovery's own list is left as it is.") {
            // Clear does not depend on shown, so it stays available while the overlay is hidden.
            TextButton(onClick = onClear, content = SkyCatalogPanels.clearButton)
        }
    }
}

/**
 * The card of the object a drawn marker selected: its name and designation,
 * the facts the catalogs carry, its Discovery rank when shown, the framing
 * actions, and the object's charts when an analysis state is at hand.
 */
@Composable internal fun SkyCatalogCard(
    o: CatalogObject,
    catalogs: SkyCatalogState,
    sizing: FrameSizing?,
    rigName: String?,
    actions: SkyCardActions?,
    closeLabel: String,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    discovery: DiscoveryOverlay? = null,
) {
    // The last failure of the AstroBin link, reset for each object.
    var linkError by remember(o) { mutableStateOf<String?>(null) }
    // This is null whenever no overlay is passed. The rank caption and grid note further down need
    // both hit and the overlay.
    val hit = discovery?.findEntry(o)
    val shape = CatalogShapes.toShape(o)
    // The placement drives the framing note and the best-grid row. Each of those also needs sizing
    // or rigName to be non-null.
    val placement = catalogs.history.fit(o, sizing)
    Column(
        modifier.background(MaterialTheme.colorScheme.surface).padding(12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 lets the name take the spare width, which keeps the close button at the
            // right edge.
            Text(CatalogNames.resolveDisplayName(o), Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = onClose) { Text(closeLabel) }
        }
        // A blank designation is skipped just like a missing one.
        o.designation?.takeIf { it.isNotBlank() }?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium)
        }
        SkyCatalogText.sourceName(o)?.let { Note(it) }
        // The framing note needs both a placement and a sizing.
        if (placement != null && sizing != null) {
            Note(SkyCatalogText.framingShort(placement.tint), warn = false)
        }
        if (hit != null && discovery != null) {
            Text(
                DiscoveryText.objectCaption(hit, discovery),
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
            Note(DiscoveryText.gridNote(hit, discovery))
        }
        KeyValue("Type", typeLabel(o.otype))
        KeyValue("Size", SkyCatalogText.sizeText(o, shape))
        KeyValue("Magnitude", SkyCatalogText.magnitudeText(o))
        // The Flags row appears only when sizeFlags yields text.
        SkyCatalogText.sizeFlags(o, shape)?.let { KeyValue("Flags", it) }
        if (placement != null && rigName != null) {
            // The best-grid row appears only when heuristicLabel returns text for this rig.
            SkyCatalogText.heuristicLabel(placement, rigName)?.let { KeyValue("Best grid", it) }
        }
        // This note is shown whether or not actions are present.
        Note("The catalog's PA only orients the outline; a created target " +
                "takes your rotation.")
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Frame this exists only with actions, and it is disabled while frameBlockedReason is
            // non-null.
            if (actions != null) {
                HoverTip("Puts the frame (or the best grid for this rig) on " +
                        "this object, at rotation 0, as a new frame.") {
                    Button(
                        onClick = actions.onFrame,
                        enabled = actions.frameBlockedReason == null,
                        content = SkyCatalogPanels.frameThisButton,
                    )
                }
            }
            // This button is shown with or without actions.
            HoverTip("Opens AstroBin's search for this object in your browser.") {
                // Whatever openSearch returns replaces linkError. A null result clears an earlier
                // error, and a string is shown as a warning near the end of the card.
                OutlinedButton(onClick = {
                    linkError = ExternalLinks.openSearch(o.designation)
                }, content = SkyCatalogPanels.astroBinButton)
            }
        }
        when {
            // With actions, Create planned target and any blocking reason appear here; without
            // actions, a note points to Frame mode instead.
            actions != null -> {
                HoverTip("Frames this object (if the frame is not on it already), " +
                        "then creates the frame as a Planned target with the " +
                        "rotation you set, never the catalog's.") {
                    // Create is gated only by createBlockedReason, so it can be enabled while
                    // Frame this is blocked.
                    OutlinedButton(
                        onClick = actions.onCreate,
                        enabled = actions.createBlockedReason == null,
                    ) { Text("Create planned target") }
                }
                (actions.frameBlockedReason ?: actions.createBlockedReason)?.let {
                    // Only one reason is shown. When both the frame and the create reasons are
                    // set, the frame's text wins.
                    Note(it, warn = true)
                }
            }
            else -> Note("Frame this and Create planned target are in Frame mode.")
        }
        linkError?.let { Note(it, warn = true) }
        // Charts need an analysis state, which only arrives through actions. With no actions or a
        // null state, the divider and charts are left out.
        val state = actions?.state
        if (state != null) {
            HorizontalDivider()
            // A missing target name is passed on as an empty string.
            ObjectCharts(state, actions?.targetName ?: "", o.raDeg, o.decDeg)
        }
    }
}

@Composable private fun ObjectCharts(
    state: AnalysisState,
    name: String,
    raDeg: Double,
    decDeg: Double,
) {
    HoverTip(ChartText.heuristicLabel(name, "this object's position")) {
        Text(ChartText.chartsHeading(name), style = MaterialTheme.typography.labelMedium)
    }
    val location = state.location
    val twilight = state.twilight
    // remember keyed on location fixes the date until the location changes or the card leaves
    // composition. The date is taken in the location's own zone, not the device's.
    val date = remember(location) {
        LocalDate.now(resolveZoneId(location))
    }
    // maxNight is derived from the same location, twilight and date that the charts below receive.
    val maxNight = rememberMaxNightHours(location, twilight, date)
    val tonight = rememberTonightInputs(location, twilight)
    CardCharts(
        raDeg,
        decDeg,
        location,
        twilight,
        state.minAltitudeDeg,
        maxNight,
        date,
        tonight,
        state.horizon ?: HorizonProfile(emptyList()),
        Modifier.fillMaxWidth(),
        96.dp,
        84.dp,
    )
}

/**
 * Internal, so other files in the module can reuse this secondary-coloured label style.
 */
@Composable internal fun LabelText(text: String) {
    Text(text, color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.labelMedium)
}

/**
 * Long values are not truncated; they wrap beneath their own column.
 */
@Composable private fun KeyValue(key: String, value: String) {
    // The fixed key width lines the values up under each other.
    Row {
        // Because every key has the same 80 dp width, the values in consecutive rows start at the
        // same x position.
        Text(
            key,
            Modifier.width(80.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        Text(value, style = MaterialTheme.typography.bodySmall)
    }
}

@Composable private fun Note(text: String, warn: Boolean = false) {
    // Warnings use the tertiary colour. The default is the muted onSurfaceVariant, so an explicit
    // warn = false looks the same as leaving it out.
    val color = if (warn) MaterialTheme.colorScheme.tertiary else
        MaterialTheme.colorScheme.onSurfaceVariant
    Text(text, color = color, style = MaterialTheme.typography.bodySmall)
}
