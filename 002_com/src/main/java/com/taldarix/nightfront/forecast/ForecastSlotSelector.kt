package com.taldarix.nightfront.forecast

import kotlin.math.abs

/**
 * The forecast slot whose [ForecastSlot.epochSec] is closest to [epochSec].
 *
 * Uses `minByOrNull` (first minimum wins), so ties go to the slot that comes first in the list.
 *
 * @param slots the forecast slots to choose among.
 * @param epochSec the instant to measure distance from.
 * @return the nearest slot, or null when the list is empty.
 */
fun nearestSlot(slots: List<ForecastSlot>, epochSec: Long): ForecastSlot? =
    slots.minByOrNull { slot -> abs(slot.epochSec - epochSec) }
