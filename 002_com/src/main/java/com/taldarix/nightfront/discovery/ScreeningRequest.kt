/*
 * Groups the inputs for one screening run: the small-body rows to check, the observing site and
 * date, a twilight type, numeric limits and an optional horizon profile.
 */
package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.model.HorizonProfile
import com.taldarix.nightfront.model.Location
import com.taldarix.nightfront.model.TwilightType
import java.time.LocalDate

public class ScreeningRequest(
    val bodies: List<SmallBodyRow>,
    val site: Location,
    val observingLaw: TwilightType,
    val apparentLimit: Double,
    val horizon: HorizonProfile?,
    val minElevation: Double,
    val date: LocalDate,
    val resultLimit: Int,
)
