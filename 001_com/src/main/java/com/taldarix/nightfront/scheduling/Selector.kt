package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.model.Target

/**
 * Both overloads may return null, meaning no target for that bin.
 */
interface Selector {
    /**
     * Chooses a target from [candidates] for the given [bin].
     */
    fun choose(
        index: Int,
        count: Int,
        bin: NightBin,
        candidates: List<Target>,
    ): Target?

    fun choose(
        index: Int,
        bin: NightBin,
    ): Target?
}
