package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.TargetCategory

object TargetFilters {

    fun isActive(category: TargetCategory, reviewed: Boolean): Boolean =
        category == TargetCategory.ACTIVE && !reviewed

    /**
     * Returns a lambda that returns true when the first target in [list] whose targetId
     * equals the given name passes [isActive].
     */
    fun createNameMatcher(list: List<TargetConfig>): (String) -> Boolean =
        { objectName -> hasActiveTargetNamed(list, objectName) }

    private fun hasActiveTargetNamed(list: List<TargetConfig>, objectName: String): Boolean {
        // Only the first entry with this id counts, so later duplicates are ignored; no match, or
        // a null id, yields false.
        val target = list.firstOrNull { it.targetId != null && it.targetId == objectName } ?: return false
        return isActive(target.category, target.enabled)
    }
}
