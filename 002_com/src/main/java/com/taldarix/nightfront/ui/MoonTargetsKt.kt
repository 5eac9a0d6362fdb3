package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.MoonProfileResolver
import com.taldarix.nightfront.app.MoonTableConfig
import com.taldarix.nightfront.model.MoonAvoidanceProfile
import com.taldarix.nightfront.ninalog.AltitudeSite
import com.taldarix.nightfront.ninalog.MoonBinding
import com.taldarix.nightfront.ninalog.MoonCurve
import com.taldarix.nightfront.ninalog.MoonPhaseSource
import com.taldarix.nightfront.ninalog.MoonReportBuilder
import com.taldarix.nightfront.ninalog.MoonSplit
import com.taldarix.nightfront.ninalog.MoonTableBuild
import com.taldarix.nightfront.ninalog.ScoreCalculator
import java.time.Instant

internal fun AnalysisState.resolveTargets(): List<MoonAvoidanceProfile> =
    MoonProfileResolver.resolveProfiles(
        profileDrafts().map { it.toProfileConfig() },
        selectedSite(),
    ) { }.values.toList()

/**
 * Resolves a site and filter name to a moon profile: the site's own binding
 * when one matches, else the most common profile for that filter across all
 * sites, memoized per filter name.
 */
internal fun AnalysisState.buildResolver(): (String, String) -> MoonBinding {
    // When two catalog entries share a contact, the later entry's events replace the earlier ones
    // for that site.
    val bindings: Map<String, List<Pair<String, String>>> = catalogEntries().associate { entry ->
        entry.contact to entry.events.map { it.filter to it.moonProfileName }
    }
    val allBindings = bindings.values.flatten()
    val cache = HashMap<String, String?>()
    return { siteName, filterName ->
        val bound = bindings[siteName]?.let { findMatchingEntry(it, filterName) }
        if (bound != null) {
            MoonBinding(bound.second)
        } else {
            // The fallback is flagged and may carry a null name when no site uses this filter.
            MoonBinding(resolveMostCommon(cache, allBindings, filterName), fellBack = true)
        }
    }
}

internal fun AnalysisState.setTargetPosition(name: String, curve: MoonCurve) {
    // The guards run in a fixed order: change permission first, then load state, then lookup. Each
    // guard reports one message and changes nothing.
    beginChange()?.let { messages().show(it); return }
    if (!isLoaded) {
        messages().show("Targets are still loading; nothing was changed.")
        return
    }
    // The last draft with the name wins, consistent with findTarget and isShadowed.
    val target = profileDrafts().lastOrNull { it.name == name }
    if (target == null) {
        messages().show(MoonTextFormatter.describeMissingProfile(name))
        return
    }
    // The curve's separation is widened to Double; the width is copied as is.
    target.separationDeg = curve.separationDeg.toDouble()
    target.widthDays = curve.widthDays
    messages().show(MoonTextFormatter.describeSetProfile(name, curve, boundFor(name)))
}

internal fun AnalysisState.setTargetSettings(names: List<String>, curve: MoonCurve) {
    beginChange()?.let { messages().show(it); return }
    if (!isLoaded) {
        messages().show("Targets are still loading; nothing was changed.")
        return
    }
    val winner = bindProfile(names, MoonPhaseSource.moved(MoonPhaseSource.current(), curve))
    if (winner == null) messages().show(MoonTextFormatter.describeMissingTargets(names))
    else messages().show(MoonTextFormatter.describeCreateProfile(winner.first, curve, winner.second))
}

internal fun AnalysisState.moveTargets(name: String, split: MoonSplit) {
    beginChange()?.let { messages().show(it); return }
    if (!isLoaded) {
        messages().show("Targets are still loading; nothing was changed.")
        return
    }
    if (findTarget(name) == null) {
        messages().show(MoonTextFormatter.describeMissingProfile(name))
        return
    }
    val winner = splitProfile(name, split.moved, split.curve)
    if (winner == null) messages().show(MoonTextFormatter.describeTargetRowNames(name, split.moved))
    else messages().show(MoonTextFormatter.describeSplitResult(name, winner, split.curve))
}

internal fun AnalysisState.describeTargetCount(site: AltitudeSite): String =
    MoonProfileResolver.siteLabel(sites().orEmpty().size, site.siteKey)

internal fun AnalysisState.getHorizonLimit(site: AltitudeSite): Double {
    val (floor, profile) = horizonFor(site.siteKey)
    // A profile with fewer than two points is ignored in favour of the floor.
    return if (profile != null && profile.hasAtLeastTwoPoints()) profile.minAltitudeDeg else floor.toDouble()
}

internal fun AnalysisState.buildTargetSummary(
    name: String?,
    tables: List<MoonTableBuild>,
): MoonTextFormatter.ApplyScope =
    MoonTextFormatter.buildApplyScope(
        name, collectNamedPairs(), tables, getMoonTables(name), sites().orEmpty().size,
    )

internal fun AnalysisState.findTarget(name: String?): MoonProfileDraft? =
    if (name == null) null else profileDrafts().lastOrNull { it.name == name }

/** Each target's threshold rounded for display, keyed by target name. */
internal fun AnalysisState.getTargetAltitudes(): Map<String, Int?> {
    val places = roundingPlaces()
    val altitudes = HashMap<String, Int?>()
    for (profile in profileDrafts()) {
        altitudes[profile.name] = ScoreCalculator.roundToRange(profile.efficiencyThresholdPct, places)
    }
    return altitudes
}

/**
 * Sets the target's threshold from free text. Returns true when the value is
 * unchanged or was stored; unparseable text returns false, and guard messages
 * go to [report].
 */
internal fun AnalysisState.trySetAltitude(
    profile: MoonProfileDraft,
    text: String,
    report: (String) -> Unit = { messages().show(it) },
): Boolean {
    val value = MoonTextFormatter.parseConfigValue(text) ?: return false
    val current = profile.efficiencyThresholdPct
    val places = roundingPlaces()
    // A parsed value equal to the rounding places clears the threshold to null instead of storing
    // it.
    val target = if (value == places) null else value.toDouble()
    // Both null counts as unchanged, and it returns true without calling beginChange.
    if (target == current) return true
    // When the stored threshold already displays as the typed number, it is kept, so re-entering
    // the shown figure does not replace the more precise stored value. getTargetAltitudes rounds
    // the same way.
    if (target != null && current != null && ScoreCalculator.roundToRange(current, places) == value) return true
    // Guards run only after the no-op checks, so unchanged text succeeds even while a change
    // cannot begin.
    beginChange()?.let { report(it); return false }
    // Identity, not name, is checked, because the draft may have been removed or replaced by a
    // same-named one since the caller obtained it.
    if (profileDrafts().none { it === profile }) {
        report(MoonTextFormatter.describeMissingProfile(profile.name))
        return false
    }
    profile.efficiencyThresholdPct = target
    return true
}

/** True when a later profile with the same name takes precedence over this one. */
internal fun AnalysisState.isShadowed(profile: MoonProfileDraft): Boolean = findTarget(profile.name) !== profile

/** The named target's tables, filtered by the resolver against the known sites; empty when there is no such target. */
internal fun AnalysisState.getMoonTables(name: String?): List<MoonTableConfig> =
    MoonProfileResolver.filterUsableTables(findTarget(name)?.tables.orEmpty()) { isKnownSite(it) }

private fun AnalysisState.collectNamedPairs(): List<Pair<String, String>> =
    catalogEntries().flatMap { entry -> entry.events.map { it.filter to it.moonProfileName } }

internal fun AnalysisState.isKnownSite(name: String?): Boolean =
    sites().orEmpty().let {
        // With fewer than two sites, only the name "home" is known, whatever the site's key.
        name != null && (if (it.size < 2) name == "home" else it.any { site -> site.siteKey == name })
    }

/** The target's tables as plain-language lines; a shadowed duplicate gets a single note instead. */
internal fun AnalysisState.describeTargetTables(profile: MoonProfileDraft): List<String> {
    // A shadowed duplicate never governs any site, so its tables are not described.
    if (isShadowed(profile)) return listOf(CoverageText.unusedProfileNote(profile.name))
    val tables = profile.tables
    val scope = buildTargetSummary(profile.name, emptyList())
    val statuses = tables.mapIndexed { index, table ->
        CoverageText.Place(
            place = siteCaption(table.siteKey),
            filters = table.filters.orEmpty(),
            hasProblem = MoonProfileResolver.checkTable(table).problem() != null,
            known = isKnownSite(table.siteKey),
            multiSite = !MoonProfileResolver.isLastTableForSite(tables, index),
            boundFilters = scope.boundFilters,
        )
    }
    return CoverageText.describeCoverage(statuses, scope)
}

/** The table that governs the selected site, or null when the profile is shadowed, no site is selected or no table applies. */
internal fun AnalysisState.buildTargetInfo(profile: MoonProfileDraft): MoonViewedTable? {
    // A shadowed profile is never resolved, even if its tables match the site.
    if (isShadowed(profile)) return null
    val site = selectedSite() ?: return null
    val table = MoonProfileResolver.resolveProfile(
        profile.toProfileConfig(), site,
    ) { }.table ?: return null
    return MoonViewedTable(siteCaption(site), table)
}

internal fun AnalysisState.findMoonTable(name: String?, siteKey: String): MoonTableConfig? =
    findTarget(name)?.tables?.lastOrNull { it.siteKey == siteKey }

/**
 * One built table as its config record, stamped with [now]; throws
 * IllegalArgumentException when the threshold or floor is not finite.
 */
internal fun toMoonTableConfig(bh: MoonTableBuild, now: Instant): MoonTableConfig {
    // Only IllegalArgumentException is thrown here, and replaceMoonTable catches exactly that type
    // to leave the target untouched.
    require(bh.threshold.isFinite() && bh.targetAltDeg.isFinite()) {
        "A moon table's threshold (${bh.threshold}) and floor (${bh.targetAltDeg}) must be finite numbers"
    }
    return MoonTableConfig(
        siteKey = bh.siteKey,
        filters = bh.filters,
        source = "model",
        threshold = bh.threshold,
        targetAltDeg = bh.targetAltDeg,
        recommendedNights = bh.nights,
        builtDate = now.toString(),
        phaseSource = MoonPhaseSource.tonight(),
        altitudeLimits = MoonReportBuilder.altitudeBands,
        cells = bh.cells,
    )
}

/** Whether the target's stored table for the built table's site is already current. */
internal fun AnalysisState.matchesMoonTable(name: String?, bh: MoonTableBuild): Boolean =
    MoonTextFormatter.isTableCurrent(findMoonTable(name, bh.siteKey), bh)

/**
 * Replaces the target's tables for the built table's site with [bh]; tables
 * of other sites stay. A present [curve] also becomes the target's curve;
 * null keeps the existing curve.
 */
internal fun AnalysisState.replaceMoonTable(
    name: String,
    bh: MoonTableBuild,
    curve: MoonCurve?,
    now: Instant = Instant.now(),
) {
    beginChange()?.let { messages().show(it); return }
    if (!isLoaded) {
        messages().show("Targets are still loading; nothing was changed.")
        return
    }
    val target = profileDrafts().lastOrNull { it.name == name }
    if (target == null) {
        messages().show(MoonTextFormatter.describeMissingProfile(name))
        return
    }
    bh.toModel()
    val stored = try {
        toMoonTableConfig(bh, now)
    } catch (e: IllegalArgumentException) {
        messages().show("The table's threshold or floor is not a number; nothing was changed.")
        return
    }
    // The site's old tables are dropped before the new one is appended, so afterwards each site
    // has at most one table and findMoonTable's lastOrNull finds this one.
    target.tables = target.tables.filter { it.siteKey != bh.siteKey } + stored
    if (curve != null) {
        target.separationDeg = curve.separationDeg.toDouble()
        target.widthDays = curve.widthDays
    }
    messages().show(
        MoonTextFormatter.describeTableWritten(name, MoonTextFormatter.describeSite(bh.site), curve, boundFor(name)),
    )
}

/** Exact names first, case-insensitive only if none match. */
private fun findMatchingEntry(entries: List<Pair<String, String>>, name: String): Pair<String, String>? =
    entries.firstOrNull { MatchMode.EXACT.matches(it.first, name) }
        ?: entries.firstOrNull { MatchMode.IGNORE_CASE.matches(it.first, name) }

/** Most common moon profile for a filter, exact name matches first and case-insensitive ones only if none; cached per filter name. */
private fun resolveMostCommon(
    cache: HashMap<String, String?>,
    allEntries: List<Pair<String, String>>,
    filterName: String,
): String? {
    // Only non-null results short-circuit here, so a filter with no matching entries is recomputed
    // on every call.
    cache[filterName]?.let { return it }
    val matches = allEntries
        .filter { MatchMode.EXACT.matches(it.first, filterName) }
        .ifEmpty { allEntries.filter { MatchMode.IGNORE_CASE.matches(it.first, filterName) } }
    // Ties keep the profile seen first, since counting preserves first-seen order; for [(Ha, A),
    // (Ha, B), (Ha, B)] the result is B with a count of 2.
    val best = matches.groupingBy { it.second }.eachCount().maxWithOrNull(
        compareBy<Map.Entry<String, Int>> { it.value }.thenBy { it.key == null },
    )?.key
    cache[filterName] = best
    return best
}
