package com.taldarix.nightfront.ui

import com.taldarix.nightfront.app.SessionConfig
import com.taldarix.nightfront.app.SessionReconciler

/** The Site screen's site list: one row for each of the config's sites that has an id. */
object SiteScreenState {
    /** A listed site as its row shows it; [title] names what sets its altitude floor. */
    data class SiteRow(
        val id: String,
        val name: String,
        val latitude: Double,
        val longitude: Double,
        val title: String,
        val isHome: Boolean,
        val isViewed: Boolean,
    )

    /** The rows of [config]'s sites; the viewed one is [viewedSiteId], else home. */
    fun rows(config: SessionConfig, viewedSiteId: String?): List<SiteRow> {
        val viewed = viewedSiteId ?: config.homeSiteId
        return config.sites.orEmpty().mapNotNull { site ->
            val id = site.id ?: return@mapNotNull null
            // A site without its own location or floor plans with the config's (SessionReconciler.applySiteEntry).
            val location = site.location ?: config.location
            val title = if (site.horizon != null) "Horizon" else DialogMessages.minAltitude(site.minAltitudeDeg ?: config.criteria.minAltitudeDeg)
            SiteRow(id, SessionReconciler.siteLabel(site), location.latitude, location.longitude, title, id == config.homeSiteId, id == viewed)
        }
    }
}
