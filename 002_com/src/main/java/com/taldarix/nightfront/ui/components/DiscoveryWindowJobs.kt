package com.taldarix.nightfront.ui.components

import androidx.compose.ui.window.WindowScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.taldarix.nightfront.catalog.ObjectNameNormalizer
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.discovery.CatalogFilter
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.discovery.DetectabilityModel.MeasureKind
import com.taldarix.nightfront.discovery.DetectabilityModel.MeasureSource
import com.taldarix.nightfront.discovery.DiscoveryCriteria
import com.taldarix.nightfront.discovery.DiscoveryRegion
import com.taldarix.nightfront.discovery.excludedObjectTypes
import com.taldarix.nightfront.discovery.ObjectNameMatcher
import com.taldarix.nightfront.model.ImagingOptics
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.skymap.ObservingPlan
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.AstroBinLinks
import com.taldarix.nightfront.ui.CatalogViewModel
import com.taldarix.nightfront.ui.HelpText
import com.taldarix.nightfront.ui.ModeDescriptions
import com.taldarix.nightfront.ui.PlanState
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.TargetCategory
import com.taldarix.nightfront.ui.screens.SmallBodyPane
import com.taldarix.nightfront.ui.screens.TransitCandidatesPane
import com.taldarix.nightfront.ui.sky.FrameOptionBuilder
import com.taldarix.nightfront.ui.sky.DiscoveryText
import com.taldarix.nightfront.ui.sky.ReservationActions
import java.time.Instant
import java.time.LocalDate
import java.time.Month
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Pieces of the discovery window that nothing reaches, moved here unchanged from DiscoveryWindowKt.kt.

// Filter summary row: a toggle that expands the filter section, a one-line summary
// of the active filters, and a clear button shown while any filter is set.
@Composable
private fun FiltersRow(
    types: Set<CatalogFilter>,
    catalogs: Set<String>,
    onTypes: (Set<CatalogFilter>) -> Unit,
    onCatalogs: (Set<String>) -> Unit,
) {
    // Starts collapsed. remember keeps the flag across recompositions but resets it when this row
    // leaves composition.
    val expanded = remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = { toggleExpanded(expanded) },
                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
            ) {
                Text("Filters")
                Spacer(Modifier.width(6.dp))
                Text(if (isExpanded(expanded)) "▲" else "▼")
            }
            // Catalog names follow the order of catalogPrefixes, not of the set, and a selected
            // key with no matching prefix is left out of the text. Type names follow CatalogFilter
            // declaration order.
            val parts = buildList {
                if (catalogs.isNotEmpty()) {
                    add(
                        ObjectNameMatcher.catalogPrefixes
                            .filter { catalogs.contains(it.first) }
                            .joinToString(", ") { pairSecondLabel(it) },
                    )
                }
                if (types.isNotEmpty()) {
                    add(
                        CatalogFilter.entries
                            .filter { types.contains(it) }
                            .joinToString(", ") { labelOf(it) },
                    )
                }
            }
            // Each non-empty group becomes one part. For example, two catalogs and one type give
            // "A, B  ·  T", and with no filters the fallback text is shown.
            val label = if (parts.isEmpty()) "all types, all catalogs" else parts.joinToString("  ·  ")
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodySmall,
            )
            // Clear appears only while at least one set is non-empty, which is the same condition
            // that adds a part to the summary.
            if (types.isNotEmpty() || catalogs.isNotEmpty()) {
                TextButton(
                    onClick = { clearAll(onTypes, onCatalogs) },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
                ) {
                    Text("Clear")
                }
            }
        }
        // The filter section is only composed while expanded.
        if (isExpanded(expanded)) {
            CatalogFilterSection(types, catalogs, onTypes, onCatalogs)
            // Names what the catalogs don't cover, so an empty result is expected.
            Text(
                "Not in the catalogs: flocculent / grand design, rings, polar rings, shells, " +
                    "tidal streams, chains, Wolf-Rayet, YSO, planetary-nebula morphology.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

private fun getSortMode(state: MutableState<SortMode>): SortMode {
    return state.value
}

private fun setSortMode(state: MutableState<SortMode>, sortMode: SortMode) {
    state.value = sortMode
}

@Composable
private fun DiscoveryTopBar(
    screenState: ScreenState,
    catalogLoader: CatalogLoader,
    reservationActions: ReservationActions,
    onDismiss: () -> Unit,
    windowScope: WindowScope
) {
    val count = screenState.notifier.count
    // Keyed on the notifier count. Each change cancels the running effect and starts a new one
    // with the new count.
    LaunchedEffect(count) {
        WindowFocusCoroutine(count, windowScope)
    }
    MaterialTheme(colorScheme = MaterialTheme.colorScheme) {
        DiscoveryWindowScaffold(screenState, catalogLoader, reservationActions, onDismiss)
    }
}

private fun applyPrimaryFilter(planState: PlanState, set: Set<String>) {
    planState.applyPrimaryFilter(set)
}


private fun applySecondaryFilter(planState: PlanState, set: Set<String>) {
    planState.applySecondaryFilter(set)
}

// Without optics there is nothing to sweep, so the request is ignored.
private fun loadDiscoveries(
        imagingOptics: ImagingOptics?,
        scope: CoroutineScope,
        analysis: AnalysisState,
        allKindKeys: Set<String>,
        allCategoryKeys: Set<String>,
        region: DiscoveryRegion,
        screen: ScreenState?,
        regionLabel: MutableState<String?>,
        busy: MutableState<Boolean>
) {
    if (imagingOptics == null) {
        return
    }
    // This returns at once while the sweep runs in the caller's scope, so cancelling that scope
    // also stops the sweep.
    scope.launch {
        runDiscoverySweep(
                analysis,
                imagingOptics,
                allKindKeys,
                allCategoryKeys,
                region,
                screen,
                regionLabel,
                busy
        )
    }
}

private fun openDiscovery(scope: CoroutineScope, loader: CatalogLoader) {
    scope.launch { loader.refresh() }
}

@Composable
private fun DiscoveryButton(scope: CoroutineScope, loader: CatalogLoader) {
    Button(
            onClick = { openDiscovery(scope, loader) },
            enabled = !CatalogViewModel.loading
    ) { Text(text = "Refresh") }
}

private fun onCatalogAction(screen: ScreenState?, actions: ReservationActions, fn: () -> Unit) {
    openSkymap(screen, actions, fn)
}

@Composable
private fun CatalogActionButton(screen: ScreenState?, actions: ReservationActions, fn: () -> Unit) {
    Button(
            onClick = { onCatalogAction(screen, actions, fn) },
            enabled = isSkymapAvailable(screen)
    ) { Text(text = "Sky map") }
}

private fun updateFilter(selectedSlot: MutableState<SortMode>, m: SortMode) {
    setSortMode(selectedSlot, m)
}

private fun getCatalogKey(item: Candidate): Any {
    return item.obj.id
}

private fun buildCatalogItems(
        filtered: List<Candidate>,
        analysis: AnalysisState,
        actions: ReservationActions,
        screen: ScreenState?,
        onAddMarker: () -> Unit,
        expandedItems: MutableState<Set<String>>,
        listScope: LazyListScope
) {
    // Keys must be unique within the list, so two candidates with the same obj.id would fail.
    // Keying by id keeps each row's state with its object when the filtered list changes order.
    listScope.items(filtered, key = { getCatalogKey(it) }) { candidate ->
        CandidateItem(candidate, analysis, actions, screen, onAddMarker, expandedItems)
    }
}
