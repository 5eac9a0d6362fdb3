package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * The observing-site library: the list of saved sites.
 */
@Serializable
data class SitesLibraryData(
    val sites: List<SiteConfig> = emptyList(),
)
