/*
 * Builds the desktop Discovery dialog, where the user picks a target category and, for catalogs,
 * picks months, object filters and a panel limit, then ranks catalog objects for the current rig,
 * site and season. CatalogsBody keeps its inputs in remembered Compose state and reads the search
 * status, report and results from CatalogViewModel, which holds them outside the dialog. A search
 * turns those inputs into DiscoveryCriteria through createDiscoverySession and tags the run with
 * the screen's session id and input revision. The Sky map helpers ask for that same pair before
 * building an ObservingPlan from the stored results. Result rows can be sorted and filtered
 * locally, and each row can frame, look up or promote its object.
 */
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

/**
 * Opens a resizable dialog window of 1320 × 820 dp titled from the model's name; closing it from
 * the title bar calls the same onDismiss that the inner panes get, so every way out of the dialog
 * goes through one callback.
 */
@Composable
fun DiscoveryWindow(
    tab: ScreenState,
    repo: CatalogLoader,
    onDismiss: () -> Unit,
    frameEntries: ReservationActions? = null,
) {
    // The dialog state is remembered, so its size stays put across recompositions for as long as
    // the dialog is shown.
    DialogWindow(
        onCloseRequest = onDismiss,
        state = rememberDialogState(width = 1320.dp, height = 820.dp),
        title = DiscoveryText.titleFor(tab.model.name),
    ) {
        DiscoveryBody(
            tab, repo, frameEntries,
            onDismiss = onDismiss,
        )
    }
}

/** Category segmented choice above the pane of the chosen category. */
@Composable
private fun DiscoveryBody(
    tab: ScreenState,
    repo: CatalogLoader,
    frameEntries: ReservationActions?,
    onDismiss: () -> Unit,
) {
    // The outer column lays the category tabs over the active pane, with 10 dp between them.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // Category segmented choice.
        com.taldarix.nightfront.ui.components.SegmentedTabRow(
            options = TargetCategory.entries,
            selected = tab.notifier.category,
            onSelect = { selectChoice(tab, it) },
            label = ::choiceLabel,
            tooltip = ::choiceDescription,
        )
        // weight(1f) gives the chosen pane all the height left under the tab row, so the lazy
        // results list inside it can scroll rather than grow without limit.
        Box(modifier = Modifier.weight(1f).fillMaxSize()) {
            // The category lives on tab.notifier rather than in local remembered state, so
            // switching tabs writes to the screen state and this when re-reads it on the next
            // recomposition.
            when (tab.notifier.category) {
                TargetCategory.Catalogs -> CatalogsBody(tab, repo, frameEntries, onDismiss)
                // Transit and small-body panes get the same model; only the transit pane gets the
                // reservation actions and the dismiss callback.
                TargetCategory.Transits -> TransitCandidatesPane(
                    tab.model,
                    reservationActions = frameEntries,
                    onDismiss = onDismiss,
                    modifier = Modifier.fillMaxWidth(),
                )
                TargetCategory.SmallBodies -> SmallBodyPane(
                    tab.model,
                    Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

/**
 * Catalog search pane. Local remembered state holds the months, panel limit, sort column, text
 * filter and last row message, while the type and catalog filters and the sky region live on
 * tab.notifier. The search status, report and results are read from CatalogViewModel on each
 * recomposition.
 */
@Composable
private fun CatalogsBody(
    tab: ScreenState,
    repo: CatalogLoader,
    frameEntries: ReservationActions?,
    onDismiss: () -> Unit,
) {
    val appState = tab.model
    val filters  = tab.notifier
    val scope    = rememberCoroutineScope()

    val location = appState.location
    // Keyed on location, so moving the site to another time zone can change today and, through the
    // key below, reset the default months.
    val today    = remember(location) { LocalDate.now(resolveZoneId(appState.location)) }
    // The current month and the two after it.
    var months       by remember(today) {
        // Example: if today falls in November, the set starts as November, December and January,
        // since plusMonths wraps past the year end.
        mutableStateOf((0L..2L).map { today.plusMonths(it).month }.toSet())
    }
    // The chosen value is passed to the search as maxPanels; 1 is the smallest option in the chips
    // below.
    var minScore     by remember { mutableStateOf(1) }
    var sort         by remember { mutableStateOf(DiagnosticColumn.Score) }
    var query        by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // These three read straight from the shared filter state on each recomposition, so the chips
    // below write back to it through onTypes and onCatalogs.
    val includedTypes = filters.catalogs
    val excludedTypes = filters.names
    val region        = filters.selection

    // Start reading the catalogs once, when this body first appears.
    LaunchedEffect(Unit) { CatalogViewModel.ensureCatalogLoaded(repo) }

    // Null when no field of view is known; search is disabled then and the pane says so further
    // down.
    val fov = appState.fieldOfView

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Unselecting the last month leaves an empty set, which disables Search through the
        // months.isNotEmpty() check.
        MonthPicker(months, today, onChange = { months = it })
        DiscoveryFilterChips(
            includedTypes,
            excludedTypes,
            onTypes = { filters.catalogs = it },
            onCatalogs = { filters.names = it },
        )

        // Shown only while the search is limited to a region taken from the Sky map.
        if (region != null) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = DiscoveryText.searchScopeNote(region),
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
                HoverTip("Search the whole sky again, not just the part the Sky map was showing.") {
                    // Clearing the selection removes this row on recomposition, and the next
                    // Search sends a null region to createDiscoverySession.
                    TextButton(onClick = { filters.selection = null }) { Text("Whole sky") }
                }
            }
        }

        Row(
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Single choice among 1, 2, 4 and 9; the chosen number becomes the maxPanels limit of
            // the next search.
            LabelledChips(
                "Accept up to",
                listOf(1, 2, 4, 9),
                minScore,
                onSelect = { minScore = it },
                render = { it.toString() },
            )
            // The spacer takes the slack so the buttons sit at the right end of the row.
            Spacer(Modifier.weight(1f))
            Button(
                onClick = {
                    if (fov != null) {
                        scope.launch {
                            // The criteria are built at click time from the current months, limit,
                            // filters and region; the session id and input revision passed with
                            // them are what isLocationChanged and matchesResult are later asked
                            // about.
                            CatalogViewModel.runSearch(
                                createDiscoverySession(appState, fov, months, minScore, includedTypes, excludedTypes, region),
                                tab.sessionId, tab.model.inputRevision,
                            )
                        }
                    }
                },
                enabled = fov != null && months.isNotEmpty() &&
                    CatalogViewModel.hasObjects && !CatalogViewModel.searching,
            ) {
                Text("Search")
            }
            HoverTip("Download the catalogs Discovery searches") {
                // Downloading runs in the composition's coroutine scope, so it is cancelled if
                // this pane leaves the composition.
                OutlinedButton(onClick = { scope.launch { CatalogViewModel.downloadCatalog(repo) } }) {
                    Text("Catalogs")
                }
            }
            // Show results is offered only when the caller supplied reservation actions, since
            // framing on the Sky map goes through them.
            if (frameEntries != null) {
                HoverTip("Opens the Sky map framing for this config, with every ranked result drawn as a numbered outline at its best grid. A snapshot: it keeps showing this search until the next Show results replaces it.") {
                    // The dialog closes after the click whether or not a plan could be built,
                    // because onDismiss is called here rather than in the callback passed to
                    // focusFirstObject.
                    Button(onClick = {
                        tab.focusFirstObject(frameEntries) {}
                        onDismiss()
                    }) {
                        Text("Show results")
                    }
                }
            }
        }

        // The two warnings are exclusive: a changed site is reported first, and the other-config
        // note shows only when results exist but do not belong to this screen.
        if (CatalogViewModel.isLocationChanged(tab.sessionId, tab.model.inputRevision, appState.location)) {
            Text(
                text = "Ranked at another site: press Search to rank for this one.",
                color = MaterialTheme.colorScheme.tertiary,
                style = MaterialTheme.typography.bodySmall,
            )
        } else if (frameEntries != null && CatalogViewModel.results.isNotEmpty() && !tab.isSkymapAvailable()) {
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
            // Example: a 1.2345° × 0.8° field at f/5 shows as "Field 1.23° × 0.80° · f/5.0".
            Text(
                text = formatFieldOfView(fov.horizontalFov, fov.verticalFov, fov.fNumber),
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        Text(
            text = catalogStatus(),
            color = MaterialTheme.colorScheme.secondary,
            style = MaterialTheme.typography.bodySmall,
        )

        // Errors from the view model show in the error colour; the local message below, set by row
        // actions, uses the tertiary colour.
        CatalogViewModel.errorMessage?.let {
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

        // Shown only after a search has produced a report; its lines summarise that run, not the
        // current inputs.
        CatalogViewModel.selectedItem?.let { report ->
            Text(
                text = buildString {
                    // elapsedMs is divided by 1000 and shown with one decimal, so 2345 ms reads as
                    // "2.3 s".
                    append("Ranked ${report.exactlyScored} of ${report.considered} objects in %.1f s".format(report.elapsedMs / 1000.0))
                    append(" \u00b7 ${report.passedEverUp} ever rise, ${report.passedOpportunity} get enough time")
                },
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
            report.region?.let {
                Text(
                    text = DiscoveryText.rankedScopeNote(it),
                    color = MaterialTheme.colorScheme.tertiary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Both caveats stay visible until a search runs with cloud history or a known focal
            // ratio.
            if (!report.climateApplied) {
                HoverTip("Until then, objects in your cloudiest months rank as if those months were as clear as the rest") {
                    Text("No cloud history yet")
                }
            }
            if (!report.fRatioKnown) {
                HoverTip("An unknown focal ratio shifts every object's Reach by the same amount") {
                    Text("Focal ratio unknown")
                }
            }
        }

        HorizontalDivider()

        // Three states: no catalog and no load in progress, loaded but no results yet or a search
        // still running, or results to list.
        if (!CatalogViewModel.hasObjects && !CatalogViewModel.loading) {
            EmptyCatalogNote()
        } else if (CatalogViewModel.results.isEmpty()) {
            Text(
                text = if (CatalogViewModel.searching) "Searching\u2026"
                else "Press Search to rank the catalog for this rig, this site and this time of year.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            // The weighted spacer fills the gap that the list would take, keeping the legend and
            // attribution at the bottom.
            Spacer(Modifier.weight(1f))
        } else {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Filter") },
                singleLine = true,
            )
            // Sorting and filtering run only when the results, sort column or query change, not on
            // every recomposition.
            val ranked = remember(CatalogViewModel.results, sort, query) {
                sortCandidates(filterByQuery(CatalogViewModel.results, query), sort)
            }
            ResultsHeaderRow(sort, onSort = { sort = it })
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Each row's messages from promoting or from AstroBin go into errorMessage; a null
                // message clears the line above.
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

        // The legend is shown only with results, to explain the flags and the "~" suffix in the
        // rows.
        if (CatalogViewModel.results.isNotEmpty()) {
            Text(
                text = "size? no size catalogued \u00b7 shape? one axis known \u00b7 sb~ brightness derived \u00b7 ~ after Reach: no photometry, a nominal value",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        AttributionFooter()
    }
}

/**
 * One result row as the results list hands it: already on the list when a target or mosaic of the
 * object's name is; promoting adds it (a mosaic at the searched grid) and shows the note, framing
 * goes through the Sky map, and AstroBin's message (when no browser opens) is shown too.
 */
@Composable
private fun CandidateRow(
    candidate: Candidate,
    analysis: AnalysisState,
    actions: ReservationActions?,
    tab: ScreenState,
    onDismiss: () -> Unit,
    onError: (String?) -> Unit,
) {
    // The already-on-list check compares the display name with each target's name and mosaic name,
    // so a mosaic added earlier under the same name counts as present.
    val name = candidate.obj.displayName
    // Adapts screen state into plain callbacks for the stateless row below. With no reservation
    // actions onFrame is null, which hides the frame button.
    CandidateRow(
        candidate,
        alreadyAdded = analysis.targets.any { it.name == name || it.mosaicName == name },
        onPromote = { onError(resolveSizeText(analysis, candidate)) },
        onFrame = actions?.let { { tab.focusCandidate(it, candidate, onDismiss) } },
        onAstroBin = { onError(AstroBinLinks.openSearch(name)) },
    )
}

/** One result row: the candidate's columns followed by its frame, AstroBin and promote actions. */
@Composable
private fun CandidateRow(
    candidate: Candidate,
    alreadyAdded: Boolean,
    onPromote: () -> Unit,
    onFrame: (() -> Unit)?,
    onAstroBin: () -> Unit,
) {
    // The column weights here must match ResultsHeaderRow one for one (2.4, 1.0, 0.7, 0.7, 0.6,
    // 0.6, 0.6, 0.7, 0.6, 1.1, 1.4, 3.3) or headers drift off their columns.
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 3.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One text style shared by the row's columns.
        val rowStyle = MaterialTheme.typography.bodySmall
        Text(
            candidate.obj.displayName,
            modifier = Modifier.weight(2.4f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = rowStyle,
        )
        Text(
            typeLabel(candidate.obj.otype),
            modifier = Modifier.weight(1.0f),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = rowStyle,
        )
        // Score with three decimals, expected clear hours rounded to whole hours, framing coverage
        // with two decimals, then the grid label of the mosaic the search chose.
        Text(String.format("%.3f", candidate.score), modifier = Modifier.weight(0.7f), style = rowStyle)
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
            candidate.obj.majorAxisArcmin?.let { String.format("%.0f'", it) } ?: "—",
            modifier = Modifier.weight(0.7f),
            style = rowStyle,
        )
        // Magnitude shows one decimal, or a dash when unknown.
        Text(
            candidate.obj.magnitude?.let { String.format("%.1f", it) } ?: "—",
            modifier = Modifier.weight(0.6f),
            style = rowStyle,
        )
        // Flag tokens from describeFlags; an empty string leaves the cell blank.
        Text(
            describeFlags(candidate),
            modifier = Modifier.weight(1.1f),
            color = MaterialTheme.colorScheme.primary,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
        // Up to three companion names with a count of the rest, or an em dash when there are none.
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
            modifier = Modifier.weight(3.3f).width(CardSpacing),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Frame is omitted rather than disabled when there is no way to reach the Sky map.
            if (onFrame != null) {
                HoverTip("Frame it on the Sky map, at the grid the search chose") {
                    candidateRowFirstAction(onFrame)
                }
            }
            HoverTip("Images of it on AstroBin") {
                candidateRowSecondAction(onAstroBin)
            }
            // An object already on the list shows a label in place of the promote button, so it
            // cannot be added twice from this row.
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

/** A hint line in one of [HintTones]. */
@Composable
private fun HintText(text: String, tone: Color) =
    Text(text, color = tone, style = MaterialTheme.typography.bodySmall)

/**
 * The colour getter is composable, so it reads the current theme's secondary colour each time a
 * hint is drawn.
 */
private object HintTones {
    val secondary: Color @Composable get() = MaterialTheme.colorScheme.secondary
}

/**
 * Extends ColumnScope so it can add a weighted spacer to the parent column and push the footer
 * down, the same way the empty-results branch does.
 */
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
    Spacer(Modifier.weight(1f))
}

/** Data attributions shown at the bottom of the discovery window. */
@Composable
private fun AttributionFooter() {
    // Attribution for the catalog sources, shown under every state of the pane.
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
    app: AnalysisState,
    optics: ImagingOptics,
    months: Set<Month>,
    maxPanels: Int,
    types: Set<CatalogFilter>,
    catalogs: Set<String>,
    region: DiscoveryRegion?
): DiscoveryCriteria {
    // Today is taken in the site's time zone, not the machine's, so a site far east or west may
    // start the window a day apart.
    val today = LocalDate.now(resolveZoneId(app.location))
    // Site climate is passed only when the user has turned it on; otherwise climate is null.
    return DiscoveryCriteria(
        optics = optics,
        location = app.location,
        twilightType = app.twilight,
        minAltitudeDeg = app.minAltitudeDeg,
        horizon = app.horizon,
        // The search spans one year from today at the site.
        from = today,
        to = today.plusYears(1),
        months = months,
        maxPanels = maxPanels,
        typeChips = types,
        catalogs = catalogs,
        climate = if (app.useSiteClimate) app.siteClimate else null,
        filterRoles = app.filters.map { it.filter }.toSet(),
        region = region
    )
}

/**
 * True only when the view model's stored results were produced for this screen's session id and
 * input revision at its current location.
 */
fun ScreenState.isSkymapAvailable(): Boolean =
    CatalogViewModel.matchesResult(sessionId, model.inputRevision, model.location)

/**
 * Opens the Sky map at the first entry of a plan built from all stored results. It returns early
 * without calling onDiscoveryDone when no plan can be built.
 */
fun ScreenState.focusFirstObject(
    actions: ReservationActions,
    onDiscoveryDone: () -> Unit
) {
    val plan = buildSkymap() ?: return
    // The plan's entries are known to be non-empty here, because buildSkymap returns null for an
    // empty plan.
    actions.scheduleOnMap(plan, plan.entries.first().entry)
    onDiscoveryDone()
}

/**
 * Frames one candidate. When the stored results match this screen, it is placed inside a plan of
 * all results; otherwise it is scheduled on its own. onDiscoveryDone runs in both cases.
 */
fun ScreenState.focusCandidate(
    actions: ReservationActions,
    candidate: Candidate,
    onDiscoveryDone: () -> Unit
) {
    val plan = if (isSkymapAvailable()) buildSkymap() else null
    if (plan != null) actions.scheduleOnMap(plan, candidate)
    else actions.scheduleObservation(candidate)
    onDiscoveryDone()
}

/** Returns null when the stored results don't belong to this screen or the plan has no entries. */
fun ScreenState.buildSkymap(): ObservingPlan? {
    // Three ways to get null: results from another session, revision or site, no active query in
    // the view model, or a plan that turns out with no entries.
    if (!isSkymapAvailable()) return null
    val criteria = CatalogViewModel.activeQuery ?: return null
    val frameId = sessionId
    val revision = model.inputRevision
    // The plan is named by the session id, dated at the criteria's start day, and takes the input
    // revision as its siteId.
    return ObservingPlan.create(
        name = frameId,
        description = FrameOptionBuilder.titleOf(this),
        candidates = CatalogViewModel.results,
        criteria = criteria,
        date = criteria.from,
        siteId = revision
    ).takeIf { it.entries.isNotEmpty() }
}

/** Sorts largest first, except magnitude (brightest first); missing values go last. */
fun sortCandidates(list: List<Candidate>, sortMode: DiagnosticColumn): List<Candidate> =
    when (sortMode) {
        // Every sort is stable, so candidates with equal keys keep the order the view model gave
        // them.
        DiagnosticColumn.Score -> list.sortedByDescending { it.score }
        DiagnosticColumn.Hours -> list.sortedByDescending { it.expectedClearHours }
        DiagnosticColumn.Framing -> list.sortedByDescending { it.framing.score }
        DiagnosticColumn.Detectability -> list.sortedByDescending { it.detectability.score }
        // A missing size maps to negative infinity so it sorts after every known size in this
        // descending sort.
        DiagnosticColumn.Size ->
            list.sortedByDescending { it.obj.majorAxisArcmin ?: Double.NEGATIVE_INFINITY }
        // Magnitude sorts ascending, so the brightest, lowest value comes first; a missing
        // magnitude maps to positive infinity and goes last.
        DiagnosticColumn.Magnitude ->
            list.sortedBy { it.obj.magnitude ?: Double.POSITIVE_INFINITY }
        DiagnosticColumn.Companions -> list.sortedByDescending { it.companions.size }
    }

// Matches the normalized designation or identifiers, otherwise the common name case-insensitively.
internal fun filterByQuery(list: List<Candidate>, query: String): List<Candidate> {
    // A blank or whitespace-only query returns the list unchanged.
    val trimmed = query.trim()
    if (trimmed.isEmpty()) {
        return list
    }
    // The query is normalized once and each designation and identifier is normalized the same way,
    // so both sides of contains use one form.
    val normalized = ObjectNameNormalizer.normalize(trimmed)
    val lowered = trimmed.lowercase(Locale.ROOT)
    return list.filter { candidate ->
        var matched = false
        // If normalization leaves nothing, only the common name is compared.
        if (normalized.isNotEmpty()) {
            matched = ObjectNameNormalizer.normalize(candidate.obj.designation).contains(normalized) ||
                candidate.obj.identifiers.any { ObjectNameNormalizer.normalize(it).contains(normalized) }
        }
        // The common name is matched on the lowercased raw query; objects with no common name
        // never match here.
        matched || (candidate.obj.commonName?.lowercase(Locale.ROOT)?.contains(lowered) == true)
    }
}

/**
 * Builds the space-separated flag tokens for a row. Example: a candidate with no catalogued size
 * and a derived surface brightness gives "size? sb~".
 */
internal fun describeFlags(candidate: Candidate): String {
    val list = mutableListOf<String>()
    // size? takes precedence, so shape? is never shown next to it.
    if (candidate.framing.sizeUnknown) {
        list.add("size?")
    } else if (candidate.framing.shapeUnknown && !excludedObjectTypes.contains(candidate.obj.otype)) {
        list.add("shape?")
    }
    // sb~ needs both a surface-brightness measure and a derived source; a measured surface
    // brightness gets no flag.
    if (candidate.detectability.kind == MeasureKind.SURFACE_BRIGHTNESS &&
        candidate.detectability.source == MeasureSource.DERIVED
    ) {
        list.add("sb~")
    }
    return list.joinToString(" ")
}

/**
 * Shows the detectability value with two decimals and appends "~" when it is approximate, so
 * 21.456 approximate reads "21.46~".
 */
internal fun formatSurfaceBrightness(candidate: Candidate): String {
    val formatted = String.format("%.2f", candidate.detectability.value)
    return formatted + (if (candidate.detectability.approximate) "~" else "")
}

/**
 * Example: five companions show the first three names followed by " (+2)"; exactly three show no
 * suffix.
 */
internal fun formatAliases(candidate: Candidate): String {
    if (candidate.companions.isEmpty()) {
        return "\u2014"
    }
    val shown = candidate.companions.take(3).joinToString(", ") { catalogLabel(it) }
    // The min keeps the count at zero for lists of up to three.
    val remaining = candidate.companions.size - Math.min(3, candidate.companions.size)
    return if (remaining > 0) shown + " (+" + remaining + ")" else shown
}

/**
 * Adds the candidate to the plan, as a single target when the grid has one cell or fewer,
 * otherwise as a mosaic of the searched columns and rows. It returns the message from the add
 * call, or a confirmation note when that call returns null.
 */
private fun resolveSizeText(analysis: AnalysisState, candidate: Candidate): String {
    val mosaic = candidate.framing.grid
    var text: String? = if (mosaic.cellCount <= 1) {
        analysis.addTarget(candidate.obj)
    } else {
        // The mosaic keeps the grid the search scored, so the planned mosaic matches what the row
        // showed.
        analysis.addMosaic(candidate.obj, mosaic.columns, mosaic.rows, 0.2)
    }
    if (text == null) {
        // The grid check is repeated so the note matches the kind of entry that was added.
        text = if (mosaic.cellCount <= 1) {
            HelpText.addedTargetNote(candidate.obj.displayName)
        } else {
            HelpText.addedMosaicNote(candidate.obj.displayName, mosaic.label)
        }
    }
    return text
}

/**
 * A null focal ratio gives a "f-ratio unknown" suffix instead of a number, matching the report's
 * "Focal ratio unknown" caveat.
 */
internal fun formatFieldOfView(width: Double, height: Double, focalRatio: Double?): String {
    val suffix = if (focalRatio != null) {
        String.format(" \u00b7 f/%.1f", focalRatio)
    } else {
        " \u00b7 f-ratio unknown"
    }
    return String.format("Field %.2f\u00b0 \u00d7 %.2f\u00b0%s", width, height, suffix)
}

/**
 * Status precedence: an active fetch, then no objects, then the object count with the cache date
 * when known.
 */
private fun catalogStatus(): String {
    val progress = CatalogViewModel.progress
    if (progress != null) {
        return "Fetching " + progress + "\u2026"
    }
    if (!CatalogViewModel.hasObjects) {
        return "No catalog loaded."
    }
    val cachedAt = CatalogViewModel.cachedAt
    // cachedAt is taken as epoch seconds and shown as a calendar date in the machine's default
    // time zone.
    val downloadedDate: String? = if (cachedAt != null) {
        DateTimeFormatter.ofPattern("yyyy-MM-dd")
            .format(Instant.ofEpochSecond(cachedAt).atZone(ZoneId.systemDefault()))
    } else {
        null
    }
    val summary = CatalogViewModel.objects.size.toString() + " objects"
    return if (downloadedDate != null) summary + " \u00b7 downloaded " + downloadedDate else summary
}

private fun getMonths(state: MutableState<Set<Month>>): Set<Month> {
    return state.value
}

private fun setMonths(state: MutableState<Set<Month>>, set: Set<Month>) {
    state.value = set
}

private fun getYear(state: MutableState<Int>): Int {
    return state.value
}

private fun setYear(state: MutableState<Int>, year: Int) {
    state.value = year
}

private fun getQuery(state: MutableState<String>): String {
    return state.value
}

private fun setQuery(state: MutableState<String>, query: String) {
    state.value = query
}

private fun getFilterText(state: MutableState<String>): String {
    return state.value
}

private fun setFilterText(state: MutableState<String>, text: String) {
    state.value = text
}

private fun isExpanded(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setExpanded(state: MutableState<Boolean>, expanded: Boolean) {
    state.value = expanded
}


@Composable
private fun DiscoveryWindowInner(
    screenState: ScreenState,
    catalogLoader: CatalogLoader,
    reservationActions: ReservationActions,
    onDismiss: () -> Unit
) {
    DiscoveryBody(screenState, catalogLoader, reservationActions, onDismiss)
}


@Composable
private fun DiscoveryWindowScaffold(
    screenState: ScreenState,
    catalogLoader: CatalogLoader,
    reservationActions: ReservationActions,
    onDismiss: () -> Unit
) {
    Surface(color = MaterialTheme.colorScheme.surface) {
        DiscoveryWindowInner(screenState, catalogLoader, reservationActions, onDismiss)
    }
}


private fun selectChoice(screenState: ScreenState, category: TargetCategory) {
    screenState.notifier.category = category
}


private fun choiceLabel(category: TargetCategory): String {
    return category.label
}


private fun choiceDescription(category: TargetCategory): String {
    return ModeDescriptions.describe(category)
}


private fun updateMonths(state: MutableState<Set<Month>>, set: Set<Month>) {
    setMonths(state, set)
}


private fun clearTypes(planState: PlanState) {
    planState.selection = null as DiscoveryRegion?
}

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
    return if (n == 1) {
        "1 frame"
    } else {
        "$n" + " panels"
    }
}

private fun setFilterText2(filterText: MutableState<String>, value: String) {
    setQuery(filterText, value)
}

private fun toggleFilters(showFilters: MutableState<Boolean>) {
    setExpanded(showFilters, !isExpanded(showFilters))
}

@Composable
private fun FiltersHeaderText(showFilters: MutableState<Boolean>) {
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

private fun clearAll(onKindToggle: (Set<String>) -> Unit, onCategoryToggle: (Set<String>) -> Unit) {
    onKindToggle(emptySet<String>())
    onCategoryToggle(emptySet<String>())
}

/**
 * Returns a new set with the month removed if present or added if absent; the caller's set is not
 * changed.
 */
private fun toggleMonth(
        onMonthsChange: (Set<Month>) -> Unit,
        selectedMonths: Set<Month>,
        month: Month
) {
    onMonthsChange(
            if (month in selectedMonths) selectedMonths - month else selectedMonths + month
    )
}

/**
 * Bolds the label for the month passed as true; MonthPicker passes true for the current month. The
 * short name follows the default locale.
 */
@Composable
private fun MonthLabel(month: Month, singleYear: Boolean) {
    val label = month.getDisplayName(TextStyle.SHORT, Locale.getDefault())
    Text(
            text = label,
            fontWeight = if (singleYear) FontWeight.Bold else FontWeight.Normal
    )
}

/**
 * Selects all twelve months.
 */
private fun selectAllMonths(onMonthsChange: (Set<Month>) -> Unit) {
    onMonthsChange(Month.entries.toSet())
}

/**
 * Clears the selection, which leaves Search disabled until a month is chosen again.
 */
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

/**
 * Companion names are shown by display name.
 */
private fun catalogLabel(obj: CatalogObject): CharSequence = obj.displayName

/**
 * Plain header text, left-aligned and cut off with an ellipsis when the column is narrow.
 */
@Composable
private fun headerCell(text: String) {
    Box(
        modifier = Modifier.fillMaxWidth().height(CardSpacing),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = text,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * The active sort column gets a down marker and the primary colour; the others use the muted
 * variant colour.
 */
@Composable
private fun RowScope.sortHeaderLabel(key: DiagnosticColumn, active: DiagnosticColumn) {
    Text(
        text = if (active == key) "${key.label} ▾" else key.label,
        color = if (active == key) {
            MaterialTheme.colorScheme.primary
        } else {
            MaterialTheme.colorScheme.onSurfaceVariant
        },
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * Clicking a header always sorts that column in its fixed direction; clicking the active header
 * again does not reverse it.
 */
@Composable
private fun sortHeaderCell(key: DiagnosticColumn, active: DiagnosticColumn, onSort: (DiagnosticColumn) -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center,
    ) {
        // The click lambda is remembered per callback and column so the button is not given a new
        // handler on each recomposition.
        TextButton(
            onClick = remember(onSort, key) { { onSort(key) } },
            modifier = Modifier.height(CardSpacing),
            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 0.dp),
        ) {
            sortHeaderLabel(key, active)
        }
    }
}

/**
 * Each of the three row actions is a compact text button of CardSpacing height with shared content
 * from DiscoveryWindowComposables.
 */
@Composable
private fun candidateRowFirstAction(onFrame: () -> Unit) {
    TextButton(
        onClick = onFrame,
        modifier = Modifier.height(CardSpacing),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp),
        content = DiscoveryWindowComposables.frameChipContent,
    )
}

@Composable
private fun candidateRowSecondAction(onAstroBin: () -> Unit) {
    TextButton(
        onClick = onAstroBin,
        modifier = Modifier.height(CardSpacing),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp),
        content = DiscoveryWindowComposables.astroBinChipContent,
    )
}

@Composable
private fun candidateRowThirdAction(onPlanned: () -> Unit) {
    TextButton(
        onClick = onPlanned,
        modifier = Modifier.height(CardSpacing),
        contentPadding = PaddingValues(horizontal = 5.dp, vertical = 0.dp),
        content = DiscoveryWindowComposables.plannedChipContent,
    )
}

// Height shared by header cells and row action buttons.
private val CardSpacing = 28.dp

/**
 * Twelve month chips plus All and None buttons; all changes go back through onChange, and the
 * selection itself is owned by the caller.
 */
@Composable
private fun MonthPicker(
    selected: Set<Month>,
    today: LocalDate,
    onChange: (Set<Month>) -> Unit,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = "Months", style = MaterialTheme.typography.labelLarge)
        Month.entries.forEach { month ->
            val isCurrent = month == today.month
            val active = month in selected
            // The toggle is rebuilt when the selection changes, so each click works from the
            // current set rather than the one seen at first composition.
            val toggle = remember(month, selected, onChange) {
                { toggleMonth(onChange, selected, month) }
            }
            FilterChip(
                selected = active,
                onClick = toggle,
                label = { MonthLabel(month, isCurrent) },
            )
        }
        val selectAll = remember(onChange) { { selectAllMonths(onChange) } }
        TextButton(
            onClick = selectAll,
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
            content = { Text("All") },
        )
        val selectNone = remember(onChange) { { clearMonths(onChange) } }
        TextButton(
            onClick = selectNone,
            contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp),
            content = { Text("None") },
        )
    }
}

/**
 * A single-choice chip row: the chip equal to selected is shown as on, and clicking any chip
 * reports its option, even the one already chosen.
 */
@Composable
private fun <T> LabelledChips(
    label: String,
    options: List<T>,
    selected: T,
    onSelect: (T) -> Unit,
    render: (T) -> String,
) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, style = MaterialTheme.typography.labelLarge)
        options.forEach { option ->
            val active = option == selected
            val select = remember(option, onSelect) { { onSelect(option) } }
            FilterChip(
                selected = active,
                onClick = select,
                label = { Text(render(option)) },
            )
        }
    }
}

/**
 * Header row for the results list; each cell's weight must equal the matching row cell's weight in
 * CandidateRow.
 */
@Composable
private fun ResultsHeaderRow(
    sort: DiagnosticColumn,
    onSort: (DiagnosticColumn) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Object, Type, Grid and Flags are plain headers; the metric columns can be sorted.
        HeaderCell("Object", 2.4f, "The object's catalog name")
        HeaderCell("Type", 1f, "What kind of object this is, as the catalog classifies it")
        SortHeaderCell(DiagnosticColumn.Score, sort, onSort, 0.7f)
        SortHeaderCell(DiagnosticColumn.Hours, sort, onSort, 0.7f)
        SortHeaderCell(DiagnosticColumn.Framing, sort, onSort, 0.6f)
        HeaderCell("Grid", 0.6f, "Mosaic that framing used: 1 for a single frame, otherwise columns \u00d7 rows")
        SortHeaderCell(DiagnosticColumn.Detectability, sort, onSort, 0.6f)
        SortHeaderCell(DiagnosticColumn.Size, sort, onSort, 0.7f)
        SortHeaderCell(DiagnosticColumn.Magnitude, sort, onSort, 0.6f)
        HeaderCell("Flags", 1.1f, "size? no size catalogued \u00b7 shape? one axis known \u00b7 sb~ brightness derived")
        SortHeaderCell(DiagnosticColumn.Companions, sort, onSort, 1.4f)
        // A spacer of the action column's weight keeps the headers aligned over the row cells.
        Spacer(Modifier.weight(3.3f))
    }
}

/**
 * A fixed header cell that takes the given share of the row's width and shows its tooltip on
 * hover.
 */
@Composable
private fun RowScope.HeaderCell(
    text: String,
    weight: Float,
    tooltip: String,
) =
    ColumnHeaderContent(tooltip, Modifier.weight(weight)) {
        headerCell(text)
    }

/**
 * A sortable metric column header; its tooltip comes from [metricHelp].
 */
@Composable
private fun RowScope.SortHeaderCell(
    column: DiagnosticColumn,
    active: DiagnosticColumn,
    onSort: (DiagnosticColumn) -> Unit,
    weight: Float,
) =
    ColumnHeaderContent(HelpText.metricHelp(column), Modifier.weight(weight)) {
        // The tooltip comes from HelpText for the column, so sortable headers have no tooltip text
        // of their own here.
        sortHeaderCell(column, active, onSort)
    }

/** A header cell of [modifier]'s width whose [content] shows [tooltip] on hover. */
@Composable
private fun ColumnHeaderContent(tooltip: String, modifier: Modifier, content: @Composable () -> Unit) =
    Box(modifier) { HoverTip(tooltip) { content() } }
