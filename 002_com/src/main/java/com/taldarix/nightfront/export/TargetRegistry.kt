/*
 * Looks up, lists and checks target entries held in an id-keyed map.
 */
package com.taldarix.nightfront.export

import com.taldarix.nightfront.model.Target

/** Target entries by target id. */
class TargetRegistry(private val byId: Map<String, TargetEntry>) {

    /**
     * Null when the target lacks a targetId or no entry has that id.
     */
    fun entryFor(target: Target): TargetEntry? = target.targetId?.let { byId[it] }

    fun entries(): Collection<TargetEntry> = byId.values

    val isEmpty: Boolean get() = byId.isEmpty()

    companion object {
        val EMPTY = TargetRegistry(emptyMap())
    }
}
