package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.MoonAvoidanceProfile
import com.taldarix.nightfront.model.MoonAvoidanceTable

object MoonProfileResolver {
    /**
     * With zero or one configured site the label is always "home", whatever declaredId says.
     */
    fun siteLabel(
        configSiteCount: Int,
        declaredId: String?,
    ): String? =
        if (configSiteCount < 2) "home" else declaredId

    /**
     * The site label for `plan`: "home" with fewer than two configured sites, else the plan's site
     * id unless the site came from the CLI.
     */
    fun siteLabelFor(
        config: SessionConfig,
        plan: ObservingPlan,
    ): String? =
        siteLabel(
            configSiteCount = config.sites?.size ?: 0,
            declaredId = if (plan.source != "cli") plan.siteId else null,
        )

    /**
     * The profile configs resolved to {name → profile}, each built for `siteKey` by
     * [resolveProfile]. An empty list yields an empty map.
     */
    fun resolveProfiles(
        profiles: List<MoonProfileConfig>,
        siteKey: String?,
        onWarning: (String) -> Unit,
    ): Map<String, MoonAvoidanceProfile> =
        profiles.associateBy { it.name }.mapValues { (_, cfg) ->
            resolveProfile(cfg, siteKey, onWarning)
        }

    /**
     * The returned profile always carries the config's own values; only a table that builds adds
     * an override.
     */
    fun resolveProfile(
        config: MoonProfileConfig,
        siteKey: String?,
        onWarning: (String) -> Unit,
    ): MoonAvoidanceProfile {
        var profile = MoonAvoidanceProfile(
            name = config.name,
            separationDeg = config.separationDeg,
            widthDays = config.widthDays,
            relaxScale = config.relaxScale,
            minAltDeg = config.minAltDeg,
            maxAltDeg = config.maxAltDeg,
        )
        if (siteKey != null) {
            val tableConfig = findTableForSite(config.tables, siteKey)
            if (tableConfig != null) {
                val built = checkTable(tableConfig)
                // A problem only warns, and the profile is still returned.
                built.problem?.let { problem ->
                    onWarning(
                        "moon profile '${config.name}': its moon table for site '$siteKey' is ignored ($problem); its Lorentzian plans there",
                    )
                }
                // copy keeps every other field of the profile.
                built.table?.let { profile = profile.copy(table = it) }
            }
        }
        return profile
    }

    /** The `moonTables` entry governing `siteKey` under last-match-wins: the LAST entry built on that site, or null. */
    fun findTableForSite(
        tables: List<MoonTableConfig>,
        siteKey: String,
    ): MoonTableConfig? = tables.lastOrNull { it.siteKey == siteKey }

    /**
     * The subset of `tables` that take effect: only each site's LAST entry (last-match-wins — an
     * earlier entry on the same site is superseded), and only when its site is `usable` and the
     * table builds.
     */
    fun filterUsableTables(
        tables: List<MoonTableConfig>,
        usable: (String?) -> Boolean,
    ): List<MoonTableConfig> =
        tables.filterIndexed { index, config ->
            isLastTableForSite(tables, index) && usable(config.siteKey) && checkTable(config).table != null
        }

    /**
     * Null site keys compare equal too. Example: keys [a, b, a] give false, true, true.
     */
    fun isLastTableForSite(tables: List<MoonTableConfig>, index: Int): Boolean =
        tables.indexOfLast { it.siteKey == tables[index].siteKey } == index

    /**
     * Fields are checked in order, and only the first missing one is reported.
     */
    fun checkTable(config: MoonTableConfig): MoonAvoidanceTable.BuildResult {
        val filters = config.filters
            ?: return MoonAvoidanceTable.BuildResult(null, "it names no filter it was built from")
        val ages = config.agesDays
            ?: return MoonAvoidanceTable.BuildResult(null, "it has no Moon ages")
        val bands = config.moonAltBandEdgesDeg
            ?: return MoonAvoidanceTable.BuildResult(null, "it has no Moon-altitude bands")
        val cells = config.cells
            ?: return MoonAvoidanceTable.BuildResult(null, "it has no cells")
        return MoonAvoidanceTable.build(filters, ages, bands, cells)
    }

    fun lookupPlan(
        map: Map<String, MoonAvoidanceProfile>,
        name: String?,
        filter: String,
    ): MoonAvoidanceProfile? {
        // A null or unknown name gives null without calling forFilter.
        val base = if (name != null) map[name] else null
        return base?.forFilter(filter)
    }

    /**
     * Repins every table on `oldKey` to `newKey`, placing those tables ahead of the others;
     * `tables` itself when none is on `oldKey`.
     */
    fun retargetTables(
        tables: List<MoonTableConfig>,
        oldKey: String,
        newKey: String,
    ): List<MoonTableConfig> {
        // Returns the same list instance when no table is on oldKey.
        if (tables.none { it.siteKey == oldKey }) return tables
        // Moved tables go first, so an entry already on newKey stays last and keeps governing
        // newKey. Example: [X on new, Y on old] becomes [Y on new, X on new], and findTableForSite
        // returns X.
        return tables
            .filter { it.siteKey == oldKey }
            .map { it.copy(siteKey = newKey) } +
            tables.filter { it.siteKey != oldKey }
    }
}
