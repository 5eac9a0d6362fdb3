package com.taldarix.nightfront.mosaic

import com.taldarix.nightfront.model.TargetCategory

/**
 * Small predicates on a [TargetCategory] and on boolean flags.
 */
object StateChecks {
    /** @return true when [category] is [TargetCategory.ACTIVE]. */
    fun isActive(category: TargetCategory): Boolean = category == TargetCategory.ACTIVE

    /** @return the opposite of [value]. */
    fun negate(value: Boolean): Boolean = !value

    /**
     * @return true when [category] is [TargetCategory.ACTIVE] and [value] is true.
     */
    fun isActiveAnd(category: TargetCategory, value: Boolean): Boolean =
        category == TargetCategory.ACTIVE && value
}
