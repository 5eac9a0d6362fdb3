package com.taldarix.nightfront.model

/**
 * Membership checks over the id sets the app keeps.
 */
internal object SetMembership {
    /** True when [set] is non-empty and contains [id]. */
    fun isInSet(id: String, set: Set<String>): Boolean {
        if (set.isEmpty()) return false
        return id in set
    }
}
