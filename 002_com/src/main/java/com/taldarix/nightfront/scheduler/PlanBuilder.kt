/*
 * Chooses a Target for a bin: from given candidates per slot, or possibly none.
 */
package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.Target

interface PlanBuilder {
    fun build(nightIdx: Int, slotIdx: Int, bin: BinInfo, targets: List<Target>): Target
    fun build(nightIdx: Int, bin: BinInfo): Target?
}
