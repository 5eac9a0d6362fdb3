package com.taldarix.nightfront.model

import dev.drewhamilton.poko.Poko

/**
 * One unit of an [ExposureCycle]: [count] subs of [subSeconds] each through
 * [filter], taken with [gain], [offset] and [readoutMode] (null when no
 * readout mode is set).
 */
@Poko
class CycleUnit(
    val filter: FilterType,
    val subSeconds: Int,
    val gain: Int,
    val offset: Int,
    val readoutMode: Int?,
    val count: Int
) {
    init {
        require(count >= 1) { "a cycle unit holds at least one sub, got $count" }
        require(subSeconds >= 1) { "a cycle unit's sub is at least one second, got $subSeconds" }
    }
}
