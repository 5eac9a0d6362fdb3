package com.taldarix.nightfront.app

/** Reads a session config's site list: which entry is home and how a site is named. */
object SessionReconciler {
    /** The site whose id is [homeSiteId]; null when no id is given or no site has it. */
    fun pickHomeSite(sites: List<SiteEntryConfig>?, homeSiteId: String?): SiteEntryConfig? {
        if (homeSiteId == null) return null
        return sites?.firstOrNull { it.id == homeSiteId }
    }

    /** The config's home site: the entry its homeSiteId names; null when none is named or listed. */
    fun findHomeSite(config: SessionConfig): SiteEntryConfig? = pickHomeSite(config.sites, config.homeSiteId)

    /** What in the config's site choices does not line up: a homeSiteId that names no listed site. */
    fun findMismatches(config: SessionConfig): List<String> {
        val id = config.homeSiteId ?: return emptyList()
        if (findHomeSite(config) != null) return emptyList()
        return listOf("The home site $id is not among this config's sites, so no site is taken as home.")
    }

    /**
     * [config] with [site] laid over it: the site's location, minimum altitude, linked site and
     * forecast provider where it gives them, and its horizon, which belongs to the site.
     */
    fun applySiteEntry(config: SessionConfig, site: SiteEntryConfig): SessionConfig = config.copy(
        location = site.location ?: config.location,
        criteria = config.criteria.copy(
            horizon = site.horizon,
            minAltitudeDeg = site.minAltitudeDeg ?: config.criteria.minAltitudeDeg,
        ),
        linkedSiteId = site.linkedSiteId ?: config.linkedSiteId,
        linkedSiteName = site.linkedSiteName ?: config.linkedSiteName,
        forecastProviderId = site.forecastProviderId ?: config.forecastProviderId,
    )

    /** The site's display label: its own name, else its location's name, else its id, else "Site". */
    fun siteLabel(site: SiteEntryConfig): String =
        site.name?.takeIf { it.isNotBlank() }
            ?: site.location?.siteName?.takeIf { it.isNotBlank() }
            ?: site.id
            ?: "Site"
}
