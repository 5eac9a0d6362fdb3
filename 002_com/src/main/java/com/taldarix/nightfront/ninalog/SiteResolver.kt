package com.taldarix.nightfront.ninalog

import com.taldarix.nightfront.model.Location
import java.time.LocalDate

/**
 * Answers where the rig was pointed on a given night. A night's site is, in
 * order: the site stamped by the night's latest plan that names one; failing
 * that, the site of the night's latest site statement; failing that, the home
 * site.
 */
class SiteResolver(
    /** Home site, used when a night names no site. */
    private val home: Location,
    /** Whether several sites are in use; only then is a home fallback noted. */
    private val severalSites: Boolean,
    plans: List<NightPlan>,
    statements: List<SiteStatement>,
) {
    /** Per night date: the site of the night's latest plan that names one
     *  (by write time with missing times first, then by file name). */
    private val planSites: Map<LocalDate, Location> =
        plans.filter { it.site != null }
            .groupBy { it.night }
            .mapValues { (_, group) ->
                val plan = group.sortedWith(
                    compareBy(
                        nullsFirst(naturalOrder()),
                        NightPlan::writtenAt,
                    ).thenBy { it.source },
                ).last()
                // Cannot be null, because plans without a site were filtered out before grouping.
                // Sorting puts untimed plans first, so any timed plan beats an untimed one, and
                // equal times fall to the later file name.
                val site = plan.site!!
                Location(site.latitude, site.longitude)
            }

    /** Per night date: the site of the night's latest site statement (by
     *  timestamp, then sequence). */
    private val nightLogSites: Map<LocalDate, Location> =
        statements.groupBy { it.night }.mapValues { (_, group) ->
            val latest = group.maxWith(compareBy(SiteStatement::timestamp, SiteStatement::sequence))
            // groupBy never makes an empty group, so maxWith always has an element here.
            Location(latest.latitude, latest.longitude)
        }

    /** The night's site fact (home site when the night named no site). */
    fun siteFor(date: LocalDate): NightSite {
        // A plan's stamp outranks the night log even when both name a site for the date.
        planSites[date]?.let { return NightSite(it, NightSource.PLAN_STAMP) }
        nightLogSites[date]?.let { return NightSite(it, NightSource.NIGHT_LOG) }
        // Reached only when neither source has an entry for this date.
        return NightSite(home, NightSource.HOME)
    }

    /**
     * Note text for a night resting on the home site because it named no site
     * itself, while several sites are in use. A single-site setup says nothing.
     */
    fun nightWithoutSiteNote(date: LocalDate): String? =
        if (!severalSites) {
            // With one site, resting on home is expected and not worth noting.
            null
        } else if (siteFor(date).source == NightSource.HOME) {
            "at the home site: no plan or night log of this night names a site"
        } else {
            null
        }

    companion object {
        /** The site statements of all processes of a parse result, in parse order. */
        fun collectStatements(result: NinaLogParseResult): List<SiteStatement> =
            result.processes.flatMap { process ->
                process.points.filterIsInstance<SiteStatement>()
            }
    }
}
