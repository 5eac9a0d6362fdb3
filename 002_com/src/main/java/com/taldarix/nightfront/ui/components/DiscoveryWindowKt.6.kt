package com.taldarix.nightfront.ui.components

import androidx.compose.e.A.k
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import com.taldarix.nightfront.catalog.ObjectNameNormalizer
import com.taldarix.nightfront.discovery.Candidate
import com.taldarix.nightfront.discovery.CatalogLoader
import com.taldarix.nightfront.discovery.DetectabilityModel.MeasureKind
import com.taldarix.nightfront.discovery.DetectabilityModel.MeasureSource
import com.taldarix.nightfront.discovery.ExcludedObjectTypes
import com.taldarix.nightfront.ui.CatalogViewModel
import com.taldarix.nightfront.ui.ModeDescriptions
import com.taldarix.nightfront.ui.PlanState
import com.taldarix.nightfront.ui.ScreenState
import com.taldarix.nightfront.ui.TargetCategory
import com.taldarix.nightfront.ui.HelpText
import com.taldarix.nightfront.ui.AnalysisState
import com.taldarix.nightfront.ui.sky.ReservationActions
import com.taldarix.nightfront.discovery.DiscoveryRegion
import java.time.Instant
import java.time.Month
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Matches the normalized designation or identifiers, otherwise the common name case-insensitively.
internal fun filterByQuery(list: List<Candidate>, query: String): List<Candidate> {
    val trimmed = query.trim()
    // A blank or whitespace-only query leaves the list unfiltered.
    if (trimmed.isEmpty()) {
        return list
    }
    val normalized = ObjectNameNormalizer.normalize(trimmed)
    val lowered = trimmed.lowercase(Locale.ROOT)
    return list.filter { candidate ->
        var matched = false
        // An input can normalize to an empty string. The designation and identifier check is then
        // skipped, because an empty string is contained in every name and would match everything.
        if (normalized.isNotEmpty()) {
            matched = ObjectNameNormalizer.normalize(candidate.obj.designation).contains(normalized) ||
                candidate.obj.identifiers.any { ObjectNameNormalizer.normalize(it).contains(normalized) }
        }
        matched || (candidate.obj.commonName?.lowercase(Locale.ROOT)?.contains(lowered) == true)
    }
}

internal fun describeFlags(candidate: Candidate): String {
    val list = mutableListOf<String>()
    if (candidate.framing.sizeUnknown) {
        list.add("size?")
    } else if (candidate.framing.shapeUnknown && !ExcludedObjectTypes.types.contains(candidate.obj.otype)) {
        list.add("shape?")
    }
    // Marks surface brightness that was derived rather than measured. Other measure kinds never
    // get "sb~".
    if (candidate.detectability.kind == MeasureKind.SURFACE_BRIGHTNESS &&
        candidate.detectability.source == MeasureSource.DERIVED
    ) {
        list.add("sb~")
    }
    return list.joinToString(" ")
}

internal fun formatSurfaceBrightness(candidate: Candidate): String {
    // String.format uses the default locale, so the decimal separator follows the user's locale.
    val formatted = String.format("%.2f", candidate.detectability.value)
    return formatted + (if (candidate.detectability.approximate) "~" else "")
}

internal fun typeLabel(otype: String): String {
    return when (otype) {
        "*" -> "star"
        "G" -> "galaxy"
        "**" -> "double star"
        "PN" -> "planetary"
        "EmN" -> "emission neb"
        "GCl" -> "globular"
        "HII" -> "HII region"
        "OCl" -> "open cluster"
        "Neb" -> "nebula"
        "RfN" -> "reflection neb"
        "SNR" -> "supernova rem"
        "*Ass" -> "star cloud"
        "Cl+N" -> "cluster + neb"
        "DrkN" -> "dark nebula"
        "Nova" -> "nova"
        "GClus" -> "galaxy cluster"
        "GPair" -> "galaxy pair"
        "GTrpl" -> "galaxy triple"
        "GGroup" -> "galaxy group"
        else -> otype.lowercase(Locale.ROOT)
    }
}

internal fun formatAliases(candidate: Candidate): String {
    if (candidate.companions.isEmpty()) {
        // An em dash stands in for an empty list so the cell is never blank.
        return "\u2014"
    }
    val shown = candidate.companions.take(3).joinToString(", ") { catalogLabel(it) }
    // Counts the companions beyond the three shown. With 5 companions, three labels appear
    // followed by "(+2)". With 2 companions the count is 0 and no suffix is added.
    val remaining = candidate.companions.size - Math.min(3, candidate.companions.size)
    return if (remaining > 0) shown + " (+" + remaining + ")" else shown
}

private fun resolveSizeText(analysis: AnalysisState, candidate: Candidate): String {
    val mosaic = candidate.framing.mosaic
    var text: String? = if (mosaic.cellCount <= 1) {
        analysis.addTarget(candidate.obj)
    } else {
        analysis.addMosaic(candidate.obj, mosaic.columns, mosaic.rows, 0.2)
    }
    // A null result from addTarget or addMosaic falls back to the stock note. A single-cell mosaic
    // is treated as a plain target in both branches, so the note always matches the call made.
    if (text == null) {
        text = if (mosaic.cellCount <= 1) {
            HelpText.addedTargetNote(candidate.obj.displayName)
        } else {
            HelpText.addedMosaicNote(candidate.obj.displayName, mosaic.label)
        }
    }
    return text
}

internal fun formatFieldOfView(width: Double, height: Double, focalRatio: Double?): String {
    val suffix = if (focalRatio != null) {
        String.format(" \u00b7 f/%.1f", focalRatio)
    } else {
        " \u00b7 f-ratio unknown"
    }
    // For example, width 1.5, height 1.0 and ratio 5.0 give "Field 1.50° × 1.00° · f/5.0".
    return String.format("Field %.2f\u00b0 \u00d7 %.2f\u00b0%s", width, height, suffix)
}

private fun catalogStatus(): String {
    val progress = CatalogViewModel.progress
    // An active fetch takes precedence, so its progress shows even when objects are already
    // loaded.
    if (progress != null) {
        return "Fetching " + progress + "\u2026"
    }
    if (!CatalogViewModel.hasObjects()) {
        return "No catalog loaded."
    }
    val cachedAt = CatalogViewModel.cachedAt
    // cachedAt is epoch seconds and is shown as a calendar date in the system time zone. The same
    // timestamp can show a different day in another zone.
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

private fun getSortMode(state: MutableState<SortMode>): SortMode {
    return state.value
}

private fun setSortMode(state: MutableState<SortMode>, sortMode: SortMode) {
    state.value = sortMode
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


@Composable
private fun DiscoveryTopBar(
    screenState: ScreenState,
    catalogLoader: CatalogLoader,
    reservationActions: ReservationActions,
    onDismiss: () -> Unit,
    windowScope: k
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


private fun applyPrimaryFilter(planState: PlanState, set: Set<String>) {
    planState.applyPrimaryFilter(set)
}


private fun applySecondaryFilter(planState: PlanState, set: Set<String>) {
    planState.applySecondaryFilter(set)
}


private fun clearTypes(planState: PlanState) {
    planState.selection = null as DiscoveryRegion?
}
