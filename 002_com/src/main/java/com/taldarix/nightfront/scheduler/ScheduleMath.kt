package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.Target

/** Returns [seconds] unchanged, or 0 when [previous] is the same object as [target]. */
internal fun adjustForTarget(seconds: Long, previous: Target?, target: Target): Long =
    if (previous != null && previous === target) 0 else seconds

/**
 * Integer division truncates toward zero: 7 gives 1, -7 gives -1.
 */
internal fun Long.quarterOf(): Long = this / 4
