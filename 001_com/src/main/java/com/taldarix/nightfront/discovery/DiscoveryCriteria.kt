package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.ImagingOptics
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate
import java.time.Month

/**
 * Only optics, location, twilightType, minAltitudeDeg, horizon, from and to are required, and
 * horizon may be null. The sets default to empty and maxPanels to 1.
 */
data class DiscoveryCriteria(
    val optics: ImagingOptics,
    val location: Location,
    val twilightType: TwilightType,
    val minAltitudeDeg: Double,
    val horizon: HorizonProfile?,
    val from: LocalDate,
    val to: LocalDate,
    val months: Set<Month> = emptySet(),
    val maxPanels: Int = 1,
    val includeTypes: Set<String> = emptySet(),
    val typeChips: Set<ObjectType> = emptySet(),
    val catalogs: Set<String> = emptySet(),
    /** Optional site climate; null when none is given. */
    val climate: com.taldarix.nightfront.climate.SiteClimateProfile? = null,
    /** Filter roles of the rig; empty by default. */
    val filterRoles: Set<com.taldarix.nightfront.model.FilterRole> = emptySet(),
    /** Optional sky region (see [DiscoveryRegion]); null when none is set. */
    val region: com.taldarix.nightfront.discovery.DiscoveryRegion? = null,
)
