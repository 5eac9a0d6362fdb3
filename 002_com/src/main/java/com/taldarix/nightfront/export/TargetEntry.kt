package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.Target

/** One target's entry: scheduled or skipped. */
sealed class TargetEntry {
    /**
     * Both kinds carry target and priority, so these read without checking which kind an entry is.
     */
    abstract val target: Target
    abstract val priority: Int

    /** A scheduled target. */
    class Scheduled(
        override val target: Target,
        override val priority: Int,
        val label: String,
        val count: Int
    ) : TargetEntry()

    /** A skipped target; [label] may be absent. */
    class Skipped(
        override val target: Target,
        override val priority: Int,
        val label: String?
    ) : TargetEntry()
}
