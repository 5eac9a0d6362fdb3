package com.taldarix.nightfront.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.discovery.CatalogFilter
import com.taldarix.nightfront.discovery.DiscoveryCriteria
import com.taldarix.nightfront.discovery.DiscoveryRegion
import com.taldarix.nightfront.model.ImagingOptics
import com.taldarix.nightfront.model.resolveZoneId
import com.taldarix.nightfront.skymap.ObservingPlan
import com.taldarix.nightfront.ui.AppModel
import com.taldarix.nightfront.ui.CatalogViewModel
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.sky.FrameOptionBuilder
import com.taldarix.nightfront.ui.sky.ReservationActions
import java.time.LocalDate
import java.time.Month

@Composable
private fun ColumnScope.EmptyCatalogNote() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("No catalog downloaded yet.", style = MaterialTheme.typography.bodyMedium)
        HintText(
            "NGC, IC and Messier from OpenNGC; Sharpless, Lynds Bright and Dark Nebulae, Barnard, van den Bergh, Green's supernova remnants, Strasbourg-ESO planetary nebulae, Abell clusters, Arp, Hickson and Harris globulars from VizieR",
            tone = HintTones.secondary
        )
    }
    // The weight only exists in ColumnScope. This spacer takes the column's remaining height, so
    // anything placed after it sits at the bottom.
    Spacer(Modifier.weight(1f))
}

/** Data attributions shown at the bottom of the discovery window. */
@Composable
private fun AttributionFooter() {
    Text(
        "Catalog data: OpenNGC by Mattia Verga (CC BY-SA 4.0, github.com/mattiaverga/OpenNGC) — " +
            "the merged local copy is an adaptation under the same license. " +
            "Sharpless, Lynds, Barnard, van den Bergh, Green, Strasbourg-ESO, Abell " +
            "(ACO 1989), Arp (Webb 1996), Hickson and Harris catalogs via the VizieR service, " +
            "CDS Strasbourg.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/** Builds the discovery criteria from the current inputs. */
fun createDiscoverySession(
    app: AppModel,
    optics: ImagingOptics,
    months: Set<Month>,
    maxPanels: Int,
    types: Set<CatalogFilter>,
    catalogs: Set<String>,
    region: DiscoveryRegion?
): DiscoveryCriteria {
    // Today is taken in the site's time zone rather than the device's. The one-year window
    // therefore starts on the site's calendar date.
    val today = LocalDate.now(resolveZoneId(app.location))
    return DiscoveryCriteria(
        optics = optics,
        location = app.location,
        twilight = app.twilight,
        minAltitudeDeg = app.minAltitudeDeg,
        horizon = app.effectiveHorizon,
        // The search spans one year from today at the site.
        fromDate = today,
        toDate = today.plusYears(1),
        months = months,
        maxPanels = maxPanels,
        types = types,
        catalogs = catalogs,
        climate = if (app.useSiteClimate) app.siteClimate else null,
        filterRoles = app.activeFilters.map { it.filter }.toSet(),
        region = region
    )
}

/**
 * Stored results are checked against this screen's session id, input revision and location before
 * any plan is built from them.
 */
fun ScreenState.isSkymapAvailable(): Boolean =
    CatalogViewModel.matchesResult(sessionId, model.inputRevision, model.location)

fun ScreenState.focusFirstObject(
    actions: ReservationActions,
    onDiscoveryDone: () -> Unit
) {
    val plan = buildSkymap() ?: return
    // Calling first() here cannot fail, because buildSkymap returns null for a plan with no
    // entries.
    actions.scheduleOnMap(plan, plan.entries.first().entry)
    onDiscoveryDone()
}

fun ScreenState.focusCandidate(
    actions: ReservationActions,
    candidate: Candidate,
    onDiscoveryDone: () -> Unit
) {
    // Without a matching non-empty plan, the candidate is scheduled directly instead of being
    // shown on the map. onDiscoveryDone runs on both paths.
    val plan = if (isSkymapAvailable()) buildSkymap() else null
    if (plan != null) actions.scheduleOnMap(plan, candidate)
    else actions.scheduleObservation(candidate)
    onDiscoveryDone()
}

/** Returns null when the stored results don't belong to this screen or the plan has no entries. */
fun ScreenState.buildSkymap(): ObservingPlan? {
    if (!isSkymapAvailable()) return null
    // With no active query there are no criteria to plan from, so no plan is built.
    val criteria = CatalogViewModel.activeQuery ?: return null
    val frameId = sessionId
    val revision = model.inputRevision
    return ObservingPlan.build(
        frameId = frameId,
        frameTitle = FrameOptionBuilder.titleOf(this),
        results = CatalogViewModel.results,
        sessionForSite = criteria,
        fromDate = criteria.fromDate,
        inputRevision = revision
    ).takeIf { it.entries.isNotEmpty() }
}

/** Sorts largest first, except magnitude (brightest first); missing values go last. */
fun sortCandidates(list: List<Candidate>, sortMode: DiagnosticColumn): List<Candidate> =
    when (sortMode) {
        // The Kotlin sorts are stable, so candidates with equal keys keep their incoming order in
        // every mode.
        DiagnosticColumn.Score -> list.sortedByDescending { it.score }
        DiagnosticColumn.Hours -> list.sortedByDescending { it.expectedClearHours }
        DiagnosticColumn.Framing -> list.sortedByDescending { it.framing.score }
        DiagnosticColumn.Detectability -> list.sortedByDescending { it.detectability.score }
        DiagnosticColumn.Size ->
            list.sortedByDescending { it.obj.sizeArcmin ?: Double.NEGATIVE_INFINITY }
        DiagnosticColumn.Magnitude ->
            list.sortedBy { it.obj.magnitude ?: Double.POSITIVE_INFINITY }
        DiagnosticColumn.Companions -> list.sortedByDescending { it.companions.size }
    }
