/*
 * Builds discovery search criteria from the current selections and starts a search with them.
 * runSuspend reads the selected months and year from their Compose states only when it runs, so
 * later user changes are picked up. It combines them with the optics, filters, catalog names and
 * region fixed at construction, then hands the result to CatalogViewModel.runSearch.
 */
package com.taldarix.nightfront.ui.components

import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.discovery.CatalogFilter
import com.taldarix.nightfront.discovery.DiscoveryRegion
import com.taldarix.nightfront.model.ImagingOptics
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.CatalogViewModel
import com.taldarix.nightfront.ui.Tab
import java.time.Month

private class FilterSaveCoroutine(
    private val analysisState: AnalysisState,
    private val imagingOptics: ImagingOptics?,
    private val filters: Set<CatalogFilter>,
    private val catalogNames: Set<String>,
    private val region: DiscoveryRegion,
    private val tab: Tab,
    private val monthsState: MutableState<Set<Month>>,
    private val yearState: MutableState<Int>
) {
    suspend fun runSuspend() {
        val months = selectedMonths(monthsState)
        val year = selectedIndex(yearState)
        val criteria = createDiscoverySession(
            analysisState,
            imagingOptics,
            months,
            year,
            filters,
            catalogNames,
            region
        )
        // The search is tied to the tab's sessionId and the session slot from the analysis state.
        CatalogViewModel.runSearch(criteria, tab.sessionId, analysisState.sessionSlot())
    }
}
