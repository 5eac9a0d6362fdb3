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
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.skymap.CatalogNames
import com.taldarix.nightfront.skymap.CatalogShapes
import com.taldarix.nightfront.skymap.DiscoveryOverlay
import com.taldarix.nightfront.skymap.FrameSizing
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.CatalogDownload
import com.taldarix.nightfront.ui.ExternalLinks
import com.taldarix.nightfront.ui.components.CardCharts
import com.taldarix.nightfront.ui.components.HoverTip
import com.taldarix.nightfront.ui.common.catalogChips
import com.taldarix.nightfront.ui.common.rememberMaxNightHours
import com.taldarix.nightfront.ui.common.rememberTonightInputs
import java.time.LocalDate
import java.util.Locale

// Pieces of SkyCatalogPanels that nothing reaches (the catalog filter drawer and its button, with the rows only
// they use), moved here unchanged.

@Composable internal fun SkyCatalogFiltersButton(catalogs: SkyCatalogState) {
    HoverTip("Which catalogs and object types are drawn, brightness " +
            "limits, and sizes judged against the Frame-for config.") {
        OutlinedButton(onClick = { catalogs.shown = !catalogs.shown }) {
            Text(SkyCatalogText.filterSummary(catalogs.summary, CatalogDownload.isReady), maxLines = 1)
        }
    }
}

/**
 * The drawer of the map's catalog filters: catalogs and types, sizes judged
 * against the Frame-for rig, brightness limits, and the hand-off to Target
 * Discovery. Picks what the map shows; never ranks.
 */
@Composable internal fun SkyCatalogDrawer(
    catalogs: SkyCatalogState,
    sizing: FrameSizing?,
    modifier: Modifier = Modifier,
    rigName: String? = null,
    rigFieldDeg: Pair<Double, Double>? = null,
    onRankInDiscovery: (() -> Unit)? = null,
) {
    val filter = catalogs.filter
    Column(
        modifier.background(MaterialTheme.colorScheme.surface).padding(12.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("Catalog filters", Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium)
            TextButton(onClick = { catalogs.shown = false }) { Text("Close") }
        }
        // Before the catalogs are ready, the drawer shows the download button and its last error.
        // Afterwards it shows the loaded summary instead.
        if (!CatalogDownload.isReady) {
            Text("No catalog downloaded yet.", style = MaterialTheme.typography.titleSmall)
            Note("Target Discovery's catalogs: one download, then offline.")
            HoverTip("Fetches NGC, IC and Messier from OpenNGC, and " +
                    "Sharpless, Lynds, Barnard, van den Bergh, Green, " +
                    "Strasbourg-ESO, Abell, Arp, Hickson and Harris from " +
                    "VizieR, once, as Target Discovery's Fetch does " +
                    "(a minute or two).") {
                // Disabled while a download is running, so a second one cannot be started from
                // here.
                Button(onClick = { catalogs.download() }, enabled = !CatalogDownload.isBusy) {
                    Text("Download catalogs")
                }
            }
            // A download error is shown only while no catalog is ready.
            CatalogDownload.error?.let {
                Note(it)
            }
        } else {
            Note(SkyCatalogText.loadedSummary(catalogs.summary))
        }
        // Progress of a running download.
        CatalogDownload.progress?.let { p ->
            Note(p, warn = true)
        }
        HorizontalDivider()
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(SkyCatalogText.sizeLabel(filter), Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall)
            // Clear is offered only when at least one catalog or type chip is chosen.
            if (filter.catalogs.isNotEmpty() || filter.types.isNotEmpty()) {
                // Empties both chip sets, which the chips label reads as all catalogs and all
                // types. Sizing, limits and hideUnknownSize are kept.
                TextButton(onClick = {
                    catalogs.filter = filter.copy(catalogs = emptySet(), types = emptySet())
                }) { Text("Clear") }
            }
        }

        catalogChips(
            filter.catalogs,
            filter.types,
            { chosen -> catalogs.filter = catalogs.filter.copy(catalogs = chosen) },
            { chosen -> catalogs.filter = catalogs.filter.copy(types = chosen) },
            true,
            "Catalogs (none chosen = all)",
            "Types",
        )
        Note("Not in the catalogs: flocculent / grand design, rings, polar " +
                "rings, shells, tidal streams, chains, Wolf-Rayet, YSO, " +
                "planetary-nebula morphology.")
        HorizontalDivider()

        // The size controls need a FrameSizing. Without one, only the hint is shown, and the size
        // filter values are neither shown nor editable.
        when {
            sizing == null -> Note("Choose a config under Frame for to judge " +
                    "sizes against its rig.")
            else -> {
                // Falls back to a generic name when the config has no rig name. The same fallback
                // is used for the Discovery title below.
                val who = rigName ?: "this rig"
                LabelText(SkyCatalogText.sizeAgainst(who, rigFieldDeg))
                aGHoverFrame(catalogs, filter)
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Note("fills at least")
                    // The share of one frame, shown in percent.
                    NumberBox(String.format(Locale.US, "%.0f", filter.sizing.minFill * 100.0)) { text ->
                        SkyCatalogText.parsePercent(text)?.let {
                            // Text that parsePercent rejects (null) leaves minFill as it was, so a
                            // half-typed value never clears the setting.
                            catalogs.filter = filter.copy(sizing = filter.sizing.copy(minFill = it))
                        }
                    }
                    Note("%")
                    Note("at most")
                    NumberBox(filter.sizing.maxPanels.toString()) { text ->
                        text.trim().toIntOrNull()?.takeIf { it in 1..25 }?.let {
                            catalogs.filter = filter.copy(sizing = filter.sizing.copy(maxPanels = it))
                        }
                    }
                    Note("panels")
                }
            }
        }
        HoverTip("Objects whose size no catalog states are drawn as a " +
                "cross-hair marked size?. They are kept unless you hide them.") {
            // The label carries the count of objects with no stated size from the current summary.
            CheckRow(
                SkyCatalogText.hideUnknownSizeLabel(catalogs.summary.unknownSizeCount),
                filter.hideUnknownSize,
            ) { catalogs.filter = filter.copy(hideUnknownSize = it) }
        }

        HorizontalDivider()
        HoverTip("Magnitude is V, else B. SB is mag/arcsec²: a " +
                "catalog's own where stated, else derived from " +
                "magnitude and size (sb~), two conventions about a " +
                "magnitude apart. A limit applies only where the " +
                "value is known: objects with none stay.") {
            LabelText("Limits")
        }
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            HoverTip("Hide objects fainter than this integrated " +
                    "magnitude (only those that have one). Empty = no limit.") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Note("mag ≤")
                    // A missing limit shows as an empty box. A set one is shown to one decimal, so
                    // 12.34 reads "12.3".
                    NumberBox(filter.maxMagnitude?.let { String.format(Locale.US, "%.1f", it) } ?: "") {
                        // Unlike the size boxes, every edit replaces the limit with whatever
                        // parseLimit returns. There is no range check here.
                        catalogs.filter = filter.copy(maxMagnitude = SkyCatalogText.parseLimit(it))
                    }
                }
            }
            HoverTip("Hide objects of fainter surface brightness than " +
                    "this, mag/arcsec² (only those that have one). Empty " +
                    "= no limit.") {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Note("SB ≤")
                    NumberBox(filter.maxSurfaceBrightness?.let { String.format(Locale.US, "%.1f", it) } ?: "") {
                        // Same rule as the magnitude box: each edit overwrites
                        // maxSurfaceBrightness with the parsed result.
                        catalogs.filter = filter.copy(maxSurfaceBrightness = SkyCatalogText.parseLimit(it))
                    }
                }
            }
        }
        HorizontalDivider()
        HoverTip("Limits Discovery's next Search to the part of the " +
                "sky this map shows (the circle round its corners). It " +
                "chooses which objects compete, never how they score.") {
            CheckRow("Only objects in the current view", catalogs.onlyInView) {
                catalogs.onlyInView = it
            }
        }
        HoverTip("Opens Target Discovery for the Frame-for config " +
                "with these catalog and type chips set. Discovery " +
                "ranks; the map never does. Months stay Discovery's " +
                "own, and the brightness and size limits here are the " +
                "map's and are not carried.") {
            OutlinedButton(
                onClick = { onRankInDiscovery?.invoke() },
                enabled = onRankInDiscovery != null,
            ) {
                Text("Rank in Discovery")
            }
        }
        // The note names the rig Discovery will open for, or explains how to get a handler.
        Note(if (onRankInDiscovery != null)
            DiscoveryText.titleFor(rigName ?: "this rig")
        else "Choose a config under Frame for (Frame mode) to rank.")
    }
}

/**
 * Toggles onlyFramable. Its two thresholds are edited in the row that follows it in the drawer.
 */
@Composable private fun aGHoverFrame(catalogs: SkyCatalogState, filter: com.taldarix.nightfront.skymap.CatalogFilter) {
    HoverTip("Hides what fills less than the share of one " +
            "frame below, or does not fit the most panels " +
            "below. Objects of unknown size stay.") {
        CheckRow("Only sizes that frame well", filter.onlyFramable) {
            catalogs.filter = filter.copy(onlyFramable = it)
        }
    }
}

/**
 * The text is seeded from value only on first composition. Later changes to value, such as a
 * filter set elsewhere, do not reach the box.
 */
@Composable private fun NumberBox(value: String, onChange: (String) -> Unit) {
    // The field holds its own text and hands every edit upward, so a
    // mid-edit blank or "1." stays as typed.
    var text by remember { mutableStateOf(value) }
    BasicTextField(
        value = text,
        onValueChange = { text = it; onChange(it) },
        modifier = Modifier.width(48.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline, MaterialTheme.shapes.extraSmall)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onSurface),
        singleLine = true,
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
    )
}

@Composable private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the checkbox toggles. The label text is not clickable.
        Checkbox(checked = checked, onCheckedChange = onChange)
        Spacer(Modifier.width(4.dp))
        Text(label, style = MaterialTheme.typography.bodySmall)
    }
}

