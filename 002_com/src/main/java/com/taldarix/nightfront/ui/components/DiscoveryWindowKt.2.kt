package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.model.timeZoneOf
import com.taldarix.nightfront.ui.DiscoverySearch
import com.taldarix.nightfront.ui.DiscoveryTab
import com.taldarix.nightfront.ui.skymap.FrameEntries
import com.taldarix.nightfront.ui.skymap.RegionLabels
import java.time.LocalDate
import kotlinx.coroutines.launch

@Composable
private fun CatalogsBody(
    tab: DiscoveryTab,
    repo: CatalogLoader,
    frameEntries: FrameEntries?,
    onDismiss: () -> Unit,
) {
    val appState = tab.appState
    val filters  = tab.filters
    val scope    = rememberCoroutineScope()

    val location = appState.location
    // today is keyed on location only, so it is recomputed in the new zone when the site moves,
    // but not when midnight passes while this body stays composed.
    val today    = remember(location) { LocalDate.now(timeZoneOf(appState.location)) }
    // The current month and the two after it.
    var months       by remember(today) {
        // Keyed on today, so a location change that moves the date also discards the user's month
        // picks and restores the default three.
        mutableStateOf((0L..2L).map { today.plusMonths(it).month }.toSet())
    }
    // These picks live only as long as this body is composed and start over when it is shown
    // again.
    var minScore     by remember { mutableStateOf(1) }
    var sort         by remember { mutableStateOf(ResultSort.Score) }
    var query        by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    val includedTypes = filters.includedTypes
    val excludedTypes = filters.excludedTypes
    val region        = filters.region

    // Start reading the catalogs once, when this body first appears.
    LaunchedEffect(Unit) { DiscoverySearch.loadCatalogs(repo) }

    val fov = appState.fieldOfView

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        MonthPicker(months, today, onChange = { months = it })
        CatalogFilterChips(
            includedTypes,
            excludedTypes,
            onIncludedChange = { filters.includedTypes = it },
            onExcludedChange = { filters.excludedTypes = it },
        )

        if (region != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = RegionLabels.shortLabel(region),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
                HoverTip("Search the whole sky again, not just the part the Sky map was showing.") {
                    // Clearing the region also hides this row, since it is drawn only while a
                    // region is set.
                    TextButton(onClick = { filters.region = null }) { Text("Whole sky") }
                }
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChoiceRow(
                "Accept up to",
                listOf(1, 2, 4, 9),
                minScore,
                onSelect = { minScore = it },
                optionLabel = { it.toString() },
            )
            Spacer(Modifier.weight(1f))
            Button(
                onClick = {
                    if (fov != null) {
                        scope.launch {
                            // The filters, region, months and minScore are the values read in the
                            // last composition, captured when the button was clicked.
                            DiscoverySearch.rank(
                                fov, appState, includedTypes, excludedTypes, region, tab, months, minScore,
                            )
                        }
                    }
                },
                enabled = fov != null && months.isNotEmpty() &&
                    DiscoverySearch.catalogsReady && !DiscoverySearch.isSearching,
            ) {
                Text("Search")
            }
            HoverTip("Download the catalogs Discovery searches") {
                // Never disabled, so catalogs can be downloaded again while a search runs.
                OutlinedButton(onClick = { scope.launch { DiscoverySearch.download(repo) } }) {
                    Text("Catalogs")
                }
            }
            if (frameEntries != null) {
                HoverTip("Opens the Sky map framing for this config, with every ranked result drawn as a numbered outline at its best grid. A snapshot: it keeps showing this search until the next Show results replaces it.") {
                    // The results are handed to the Sky map before this window is dismissed.
                    Button(onClick = {
                        frameEntries.show(tab)
                        onDismiss()
                    }) {
                        Text("Show results")
                    }
                }
            }
        }

        // The other-site warning wins over the other-config one, so at most one of the two is
        // shown.
        if (DiscoverySearch.isRankedForOtherSite(tab.config, appState.site, appState.location)) {
            Text(
                text = "Ranked at another site: press Search to rank for this one.",
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (frameEntries != null && DiscoverySearch.results.isNotEmpty() && !resultsMatchConfig(tab)) {
            Text(
                text = "These results were ranked for another config. Press Search here to rank them for this config before showing them on the Sky map.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        if (fov == null) {
            HoverTip("Without a field of view framing cannot be scored, and the ranking would answer a different question") {
                Text("No field of view")
            }
        } else {
            Text(
                text = fieldOfViewSummary(fov.width, fov.height, fov.scale),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Text(
            text = catalogSummary(),
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )

        DiscoverySearch.statusMessage?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        errorMessage?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        DiscoverySearch.report?.let { report ->
            Text(
                text = buildString {
                    // Milliseconds become seconds with one decimal, e.g. 2345 ms shows as 2.3 s;
                    // format uses the default locale, so the separator may be a comma.
                    append("Ranked ${report.ranked} of ${report.total} objects in %.1f s".format(report.elapsedMillis / 1000.0))
                    append(" \u00b7 ${report.rising} ever rise, ${report.enoughTime} get enough time")
                },
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            report.region?.let {
                Text(
                    text = RegionLabels.describe(it),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            if (!report.hasCloudData) {
                HoverTip("Until then, objects in your cloudiest months rank as if those months were as clear as the rest") {
                    Text("No cloud history yet")
                }
            }
            if (!report.focalRatioKnown) {
                HoverTip("An unknown focal ratio shifts every object's Reach by the same amount") {
                    Text("Focal ratio unknown")
                }
            }
        }

        HorizontalDivider()

        // While catalogs are still loading this falls through to the empty-results branch, so the
        // download panel appears only once loading has stopped without the catalogs being ready.
        if (!DiscoverySearch.catalogsReady && !DiscoverySearch.isLoading) {
            CatalogDownloadPanel()
        } else if (DiscoverySearch.results.isEmpty()) {
            Text(
                text = if (DiscoverySearch.isSearching) "Searching\u2026"
                else "Press Search to rank the catalog for this rig, this site and this time of year.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // Takes the space the result list would take, keeping the footer at the bottom either
            // way.
            Spacer(Modifier.weight(1f))
        } else {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Filter") },
                singleLine = true,
            )
            // The filtered and sorted list is rebuilt only when the results, sort or query change,
            // not on every recomposition.
            val ranked = remember(DiscoverySearch.results, sort, query) {
                sortResults(filterByQuery(DiscoverySearch.results, query), sort)
            }
            SortPicker(sort, onSortChange = { sort = it })
            // The weight lets the list scroll within the space left between the two dividers.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(ranked) { candidate ->
                    CandidateRow(
                        candidate,
                        appState,
                        frameEntries,
                        tab,
                        onDismiss,
                        onError = { errorMessage = it },
                    )
                }
            }
        }

        HorizontalDivider()

        // The legend explains markers in result rows, so it is hidden when there are none.
        if (DiscoverySearch.results.isNotEmpty()) {
            Text(
                text = "size? no size catalogued \u00b7 shape? one axis known \u00b7 sb~ brightness derived \u00b7 ~ after Reach: no photometry, a nominal value",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        DiscoveryFooter()
    }
}
