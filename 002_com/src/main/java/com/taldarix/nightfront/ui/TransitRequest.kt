package com.taldarix.nightfront.ui

import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.OptimizationCriteria
import com.taldarix.nightfront.transit.TransitFilters
import java.time.LocalDate

/**
 * The inputs of one transit planning request.
 */
class TransitRequest(
    val date: LocalDate,
    val location: Location,
    val criteria: OptimizationCriteria,
    val limit: Double?,
    val seconds: Long,
    val transitConfig: TransitFilters,
)
