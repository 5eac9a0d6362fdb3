/*
 * Bundles forecast slots with their source id, optional fetch time and optional stale-cache tag.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.forecast.ForecastSlot

public class ForecastSnapshot(
    public val slots: List<ForecastSlot>,
    public val sourceId: String,
    public val fetchedAtEpochSec: Long?,
    public val staleCacheTag: String?,
)
