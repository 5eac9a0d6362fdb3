package com.taldarix.nightfront.app

/** Reads a session config's site list: which entry is home and how a site is named. */
object SessionReconciler {
    /** The site whose id is [homeSiteId]; null when no id is given or no site has it. */
    fun pickHomeSite(sites: List<SiteEntryConfig>?, homeSiteId: String?): SiteEntryConfig? {
        if (homeSiteId == null) return null
        return sites?.firstOrNull { it.id == homeSiteId }
    }

    /** The site's display label: its own name, else its location's name, else its id, else "Site". */
    fun siteLabel(site: SiteEntryConfig): String =
        site.name?.takeIf { it.isNotBlank() }
            ?: site.location?.siteName?.takeIf { it.isNotBlank() }
            ?: site.id
            ?: "Site"
}
