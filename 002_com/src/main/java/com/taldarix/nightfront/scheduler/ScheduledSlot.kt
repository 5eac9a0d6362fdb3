package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.SlotType

/**
 * Marker for a bin of a planned schedule. [slotType] is the matching
 * [SlotType]; [NONE] and [END] have none.
 */
enum class ScheduledSlot(
    val slotType: SlotType?,
) {
    /**
     * NONE and END carry a null slotType, so callers must handle null.
     */
    NONE(null),

    END(null),

    MERIDIAN_FLIP(SlotType.MERIDIAN_FLIP),
    AUTOFOCUS(SlotType.AUTOFOCUS),
    RECENTER(SlotType.RECENTER),
    DITHER(SlotType.DITHER),
}
