/*
 * Keeps the editable parts of a filter preference rule in Compose snapshot state, so UI reading
 * them recomposes on each edit, and buildRule turns the values current at that moment into a
 * FilterPreferenceRule.
 */
package com.taldarix.nightfront.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.taldarix.nightfront.model.FilterPreferenceRule
import com.taldarix.nightfront.model.FilterType
import com.taldarix.nightfront.model.PreferenceAggressiveness
import com.taldarix.nightfront.model.PreferenceComparator
import com.taldarix.nightfront.model.PreferenceCondition

/**
 * Observable builder for a filter preference rule; [buildRule] snapshots
 * the current values into a [FilterPreferenceRule].
 */
class FilterRuleState(
    criterionDefault: PreferenceCondition,
    scopeDefault: PreferenceComparator,
    priorityDefault: Int,
    modeDefault: PreferenceAggressiveness,
) {
    var criterion by mutableStateOf(criterionDefault)
    var scope by mutableStateOf(scopeDefault)
    var priority by mutableStateOf(priorityDefault)
    /**
     * Filters are added and removed in place on this list; it is read-only as a property, so
     * callers edit its contents rather than replace it.
     */
    val selection: SnapshotStateList<FilterType> = mutableStateListOf()
    var mode by mutableStateOf(modeDefault)

    /**
     * selection is copied with toList, so edits made after this call leave the built rule
     * unchanged.
     */
    fun buildRule(): FilterPreferenceRule = FilterPreferenceRule(
        criterion,
        scope,
        priority,
        selection.toList(),
        mode,
    )
}
