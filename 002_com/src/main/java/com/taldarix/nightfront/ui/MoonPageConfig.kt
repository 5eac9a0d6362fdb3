package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.MoonProfileConfig
import com.taldarix.nightfront.app.MoonProfileResolver
import com.taldarix.nightfront.app.MoonTableConfig
import com.taldarix.nightfront.model.MoonAvoidanceProfile
import com.taldarix.nightfront.ninalog.MoonBinding
import com.taldarix.nightfront.ninalog.MoonCurve
import com.taldarix.nightfront.ninalog.MoonModel
import com.taldarix.nightfront.ninalog.MoonReportBuilder
import com.taldarix.nightfront.ninalog.MoonTableBuild
import java.time.Instant
import kotlin.math.roundToInt

// The Moon page's reads and edits of the open config's moon profiles, their bindings and tables.

/** The config's moon profiles as the analysis judges them (site tables aside). */
fun keptProfiles(state: AnalysisState): List<MoonAvoidanceProfile> =
    MoonProfileResolver.resolveProfiles(state.session.moonProfiles, null) { }.values.toList()

/**
 * The profile a target's filter is bound to; a target not in the config is bound by its filter's
 * commonest profile across the config's targets.
 */
fun efficiencyModel(state: AnalysisState): (String, String) -> MoonBinding {
    val rows = state.targets.flatMap { t -> t.filters.map { Triple(t.name.orEmpty(), it.type.name, it.moonProfileName) } }
    return { target, filter ->
        val own = rows.filter { it.first.equals(target, ignoreCase = true) }
        if (own.isNotEmpty()) {
            MoonBinding(own.firstOrNull { it.second.equals(filter, ignoreCase = true) }?.third)
        } else {
            val names = rows.filter { it.second.equals(filter, ignoreCase = true) }.mapNotNull { it.third }
            MoonBinding(names.groupingBy { it }.eachCount().maxByOrNull { it.value }?.key, byFilterOnly = true)
        }
    }
}

/** Each bound filter's threshold in percent, where its profile has one of its own. */
fun filterThresholds(state: AnalysisState): Map<String, Int> {
    val own = state.session.moonProfiles.mapNotNull { p -> p.efficiencyThresholdPct?.let { p.name to it.roundToInt() } }.toMap()
    return state.targets.flatMap { it.filters }
        .mapNotNull { f -> f.moonProfileName?.let { own[it] }?.let { f.type.name to it } }.toMap()
}

/** The config's profile named [name]; the last one when several share it. */
fun profileNamed(state: AnalysisState, name: String?): MoonProfileConfig? =
    state.session.moonProfiles.lastOrNull { it.name == name }

/** The table the profile [name] keeps for [build]'s site. */
fun moonTableConfig(state: AnalysisState, name: String?, build: MoonTableBuild): MoonTableConfig? =
    profileNamed(state, name)?.tables?.lastOrNull { it.siteKey == build.siteKey }

/** Whether the profile's table for [build]'s site already matches [build]. */
fun isTableInForce(state: AnalysisState, name: String?, build: MoonTableBuild): Boolean =
    MoonTextFormatter.isTableCurrent(moonTableConfig(state, name, build), build)

/** Edits the config's profile named [name]; Save keeps it. */
private fun AnalysisState.editProfile(name: String, change: (MoonProfileConfig) -> MoonProfileConfig) =
    edit { c -> c.copy(moonProfiles = c.moonProfiles.map { if (it.name == name) change(it) else it }) }

/** Sets the profile's own efficiency threshold; null leaves it on the default. */
fun AnalysisState.setProfileThreshold(profile: MoonProfileConfig, percent: Int?) =
    editProfile(profile.name) { it.copy(efficiencyThresholdPct = percent?.toDouble()) }

/** "2 moon tables in force (home, dark site)", or null when the profile keeps none. */
fun AnalysisState.moonTablesSummary(profile: MoonProfileConfig): String? =
    profile.tables.takeIf { it.isNotEmpty() }?.let { t ->
        "${t.size} moon table${if (t.size == 1) "" else "s"} in force (${t.mapNotNull { it.siteKey }.distinct().joinToString(", ")})"
    }

/** Drops every table of the profile: its filters plan with Separation and Width everywhere. */
fun AnalysisState.removeMoonTables(profile: MoonProfileConfig) = editProfile(profile.name) { it.copy(tables = emptyList()) }

/** Writes [build] as the profile's table for its site, in place of the site's older one. */
fun AnalysisState.applyMoonTable(name: String, build: MoonTableBuild) {
    val table = MoonTableConfig(
        build.siteKey, build.filters, "model", build.threshold, build.targetAltDeg, build.nights,
        Instant.now().toString(), MoonModel.ageSteps, MoonReportBuilder.altitudeBands, build.cells,
    )
    editProfile(name) { p -> p.copy(tables = p.tables.filter { it.siteKey != build.siteKey } + table) }
}

/** Sets the profile's separation and width to [curve]. */
fun AnalysisState.applyMoonCurve(name: String, curve: MoonCurve) =
    editProfile(name) { it.copy(separationDeg = curve.separationDeg.toDouble(), widthDays = curve.widthDays) }

/** Adds a profile named [name] at [curve] and binds to it the [filters] rows that have none. */
fun AnalysisState.addMoonProfile(name: String, filters: List<String>, curve: MoonCurve) = edit { c ->
    c.copy(
        moonProfiles = c.moonProfiles + MoonProfileConfig(name, curve.separationDeg.toDouble(), curve.widthDays),
        targets = c.targets.map { t ->
            t.copy(filters = t.filters.map { f -> if (f.moonProfileName == null && f.type.name in filters) f.copy(moonProfileName = name) else f })
        },
    )
}

/** What the profile [name]'s Apply reaches: its bound filters, the filters [tables] cover, and whether there are several sites. */
fun tableContext(state: AnalysisState, name: String?, tables: List<MoonTableBuild>): MoonTextFormatter.ApplyScope =
    MoonTextFormatter.buildApplyScope(
        name, state.targets.flatMap { t -> t.filters.map { it.type.name to it.moonProfileName } }, tables,
        profileNamed(state, name)?.tables.orEmpty(), state.session.sites.orEmpty().size,
    )
