package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.LocationConfig
import com.taldarix.nightfront.app.SiteEntryConfig
import java.util.Locale
import kotlin.math.abs

/**
 * Copy for the site-identity surfaces: small, named strings so the user-facing language stays in
 * one place.
 */
object SiteMessages {
    /** The message for a site [id] that is not in this config. */
    fun missingSiteMessage(id: String): String = "No site with id $id is in this config."

    /**
     * The site's display label: its own name, else its location's name, else "Site".
     */
    fun siteLabel(config: SiteEntryConfig): String =
        config.name?.takeIf { it.isNotBlank() }
            ?: config.location?.siteName?.takeIf { it.isNotBlank() }
            ?: "Site"

    /**
     * A site's coordinates the way a person writes them — "33.4° N, 112.1° W", tenths of a degree.
     */
    fun formatCoordinates(
        latitude: Double,
        longitude: Double,
    ): String =
        String.format(
            Locale.ROOT,
            "%.1f° %s, %.1f° %s",
            abs(latitude),
            if (latitude >= 0) "N" else "S",
            abs(longitude),
            if (longitude >= 0) "E" else "W",
        )

    /**
     * The "Rig last planned …" note for [last]: null when nothing was planned; a plain line when the
     * last site (or, lacking one, the home site) is the current one; otherwise a foreign note naming
     * the site, or its coordinates when it is not in [sites] or came from the CLI.
     */
    fun plannedSiteStatus(
        last: LastPlannedSite?,
        sites: List<SiteEntryConfig>,
        homeSiteId: String?,
        currentSiteId: String?,
    ): LastPlannedNote? {
        if (last == null) return null
        // A CLI plan is always foreign and named only by coordinates, even if its siteId matches a
        // listed site.
        if (last.source == "cli") {
            return LastPlannedNote(
                "Rig last planned at an unlisted site " +
                    "(NINA profile, ${formatCoordinates(last.latitude, last.longitude)})",
                foreign = true,
            )
        }
        // A plan with no siteId is taken to be at the home site.
        val effective = last.siteId ?: homeSiteId
        // When both IDs are null, the plan is never "here". It falls through to the lookup and
        // then to coordinates.
        if (effective != null && effective == currentSiteId) return LastPlannedNote("Rig last planned here", foreign = false)
        // An ID not found in sites, including a null one, gets the coordinate note. Example:
        // -12.34, 45.6 prints "12.3° S, 45.6° E", with zero counted as N/E.
        return sites.firstOrNull { it.id == effective }?.let { LastPlannedNote("Rig last planned at ${siteLabel(it)}", foreign = true) }
            ?: LastPlannedNote(
                "Rig last planned at a site not in this config " +
                    "(${formatCoordinates(last.latitude, last.longitude)})",
                foreign = true,
            )
    }

    /** Notes naming the site or date a result was made for. */
    fun madeForMessage(visitDate: String): String = "made for $visitDate: re-run here"

    /**
     * The ▶ GA text names the control the user should press to re-run.
     */
    fun gaSolvedMessage(visitDate: String): String = "The GA front was solved for $visitDate: re-run ▶ GA here."

    fun seasonalPlanMessage(visitDate: String): String = "This seasonal plan is for $visitDate."

    fun runForMessage(visitDate: String): String = "Run for $visitDate"

    /** The picker option naming the home site. */
    fun homeSiteMessage(siteName: String): String = "Same as the home site ($siteName)"
}
