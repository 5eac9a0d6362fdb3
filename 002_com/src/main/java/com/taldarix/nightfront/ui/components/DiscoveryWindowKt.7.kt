package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.discovery.CatalogFilter
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.discovery.DiscoveryRegion
import com.taldarix.nightfront.model.ImagingOptics
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.PlanState
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.sky.ReservationActions
import com.taldarix.nightfront.ui.CatalogViewModel
import java.time.Month
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
private fun CatalogsButton(plan: PlanState) {
    OutlinedButton(
            onClick = { clearTypes(plan) },
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
    ) { Text(text = "Whole sky") }
}

private fun selectYear(year: MutableState<Int>, value: Int) {
    setYear(year, value)
}

private fun panelCountLabel(n: Int): String {
    // Only exactly one gives the singular "1 frame"; 0 gives "0 panels" and 4 gives "4 panels".
    return if (n == 1) {
        "1 frame"
    } else {
        "$n" + " panels"
    }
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
            enabled = !CatalogViewModel.isLoading()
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

private fun setFilterText2(filterText: MutableState<String>, value: String) {
    setQuery(filterText, value)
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

private fun toggleFilters(showFilters: MutableState<Boolean>) {
    setExpanded(showFilters, !isExpanded(showFilters))
}

@Composable
private fun FiltersHeaderText(showFilters: MutableState<Boolean>) {
    // The down-pointing triangle marks the filters as expanded and the right-pointing one as
    // collapsed.
    Text(
            text = if (isExpanded(showFilters)) "\u25be Filters" else "\u25b8 Filters",
            style = MaterialTheme.typography.titleSmall
    )
}

@Composable
private fun ColumnScope.CatalogFilterSection(showFilters: MutableState<Boolean>) {
    HoverTip(text = "Catalogs or object types. None selected means all") {
        FiltersHeaderText(showFilters)
    }
}

private fun pairSecondLabel(it: Pair<Any?, CharSequence>): CharSequence {
    return it.second
}

private fun labelOf(it: CatalogFilter): CharSequence {
    return it.label
}

/**
 * Empty sets mean no restriction, so clearing both kinds and categories shows the whole catalog
 * rather than nothing.
 */
private fun clearAll(onKindToggle: (Set<String>) -> Unit, onCategoryToggle: (Set<String>) -> Unit) {
    onKindToggle(emptySet<String>())
    onCategoryToggle(emptySet<String>())
}

private fun toggleMonth(
        onMonthsChange: (Set<Month>) -> Unit,
        selectedMonths: Set<Month>,
        month: Month
) {
    // The caller gets a new set and selectedMonths is not changed: a selected month is removed,
    // any other month is added.
    onMonthsChange(
            if (month in selectedMonths) selectedMonths - month else selectedMonths + month
    )
}

@Composable
private fun MonthLabel(month: Month, singleYear: Boolean) {
    // The short name follows the device's default locale, so the same month can be labelled
    // differently on different devices.
    val label = month.getDisplayName(TextStyle.SHORT, Locale.getDefault())
    Text(
            text = label,
            fontWeight = if (singleYear) FontWeight.Bold else FontWeight.Normal
    )
}

private fun selectAllMonths(onMonthsChange: (Set<Month>) -> Unit) {
    // Month.entries holds all twelve months.
    onMonthsChange(Month.entries.toSet())
}

private fun clearMonths(onMonthsChange: (Set<Month>) -> Unit) {
    onMonthsChange(emptySet<Month>())
}

private fun <T> invokeWith(fn: (T) -> Unit, v: T) {
    fn(v)
}

@Composable
private fun <T> LabelledChip(format: (T) -> String, value: T) {
    Text(text = format(value))
}
