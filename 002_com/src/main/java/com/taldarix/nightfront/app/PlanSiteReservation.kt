package com.taldarix.nightfront.app

/** Which site a session's reserved plan is for. */
class PlanSiteReservation private constructor(
    private val planningSiteId: String?,
    private val sites: List<SiteEntryConfig>,
    private val homeSiteId: String?,
) {
    /** Returns why the reservation does not fit the given site (or the home site), or null when it fits. */
    fun siteMismatchReason(current: String?): String? {
        // Fewer than two sites leaves nothing to mismatch, so any site fits.
        if (sites.size < 2) return null
        // A null site stands for the home site.
        val effective = current ?: homeSiteId
        if (effective == planningSiteId) return null
        // Reached only when a site was reserved but neither current nor a home site exists.
        if (effective == null) return "it was reserved for the home site, and this config names none"
        val name = sites.firstOrNull { it.id == effective }?.let { SessionReconciler.siteLabel(it) }
            ?: return "it was reserved for a site that is no longer in this config"
        return "it was reserved for site $name, not the site this plan is for"
    }

    companion object {
        /**
         * Holds no sites, so siteMismatchReason on it always returns null.
         */
        private val EMPTY = PlanSiteReservation(null, emptyList(), null)

        fun empty(): PlanSiteReservation = EMPTY

        /** Captures the planning site together with the session's sites and home site. */
        fun create(
            sites: List<SiteEntryConfig>?,
            homeSiteId: String?,
            planningSiteId: String?,
        ): PlanSiteReservation {
            val resolvedSites = sites ?: emptyList()
            val home = SessionReconciler.pickHomeSite(sites, homeSiteId)
            return PlanSiteReservation(planningSiteId, resolvedSites, home?.id)
        }

        fun forSession(session: SessionConfig, planningSiteId: String?): PlanSiteReservation =
            create(session.sites, session.homeSiteId, planningSiteId)
    }
}
