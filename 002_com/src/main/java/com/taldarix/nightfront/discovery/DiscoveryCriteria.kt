package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.climate.SiteClimateProfile
import com.taldarix.nightfront.model.FilterRole
import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.ImagingOptics
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate
import java.time.Month

/**
 * The resolved discovery question: which site/optics/twilight, over which local calendar days,
 * constrained to which months, with mosaics of up to [maxPanels] panels. Pure data.
 *
 * [includeTypes] (when non-empty) restricts discovery to only the listed types. Empty = no
 * explicit filter.
 *
 * [typeChips] is the chip-picker type request, kept separate from [includeTypes].
 */
data class DiscoveryCriteria(
    val optics: ImagingOptics,
    val location: Location,
    val twilightType: TwilightType,
    val minAltitudeDeg: Double,
    val horizon: HorizonProfile?,
    val from: LocalDate,
    val to: LocalDate,
    val months: Set<Month> = emptySet(),    // observing-period month whitelist (empty = any)
    val maxPanels: Int = 1,                 // 1 = single frame; >1 = multi-panel mosaic
    val includeTypes: Set<String> = emptySet(),   // explicit type list
    val typeChips: Set<CatalogFilter> = emptySet(), // chip-picker request
    val catalogs: Set<String> = emptySet(),       // catalog(s) to search
    val climate: SiteClimateProfile? = null,      // site cloud model; null = none
    val filterRoles: Set<FilterRole> = emptySet(), // filters routed this run; empty = unknown
    val region: DiscoveryRegion? = null, // optional RA/Dec search region
)
