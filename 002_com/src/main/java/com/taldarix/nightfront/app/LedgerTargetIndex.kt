/*
 * Looks up ledger targets by id first, then by whitespace-collapsed name; build fills both maps so
 * schedulable targets win duplicate keys and only schedulable ones are reachable by name.
 */
package com.taldarix.nightfront.app

public class LedgerTargetIndex private constructor(
    private val byId: Map<String, LedgerTarget>,
    private val byName: Map<String, LedgerTarget>,
) {
    public fun findForEntry(entry: CollectedEntry): LedgerTarget? =
        findByIdOrName(entry.targetId, entry.target)

    public fun findByIdOrName(id: String?, name: String): LedgerTarget? {
        if (!id.isNullOrBlank()) {
            // A blank or unknown id falls through to the name lookup instead of returning null.
            byId[id]?.let { return it }
        }
        return byName[RunStatus.collapseWhitespace(name)]
    }

    public companion object {
        public fun build(targets: List<LedgerTarget>): LedgerTargetIndex {
            val byId = mutableMapOf<String, LedgerTarget>()
            val byName = mutableMapOf<String, LedgerTarget>()
            // Schedulable targets first, so they win on duplicate keys.
            val ordered = targets.sortedWith(compareByDescending { it.schedulable })
            for (target in ordered) {
                // Non-schedulable targets still get an id entry, unless a schedulable target
                // already claimed that id.
                target.targetId?.takeIf { it.isNotBlank() }?.let { byId.putIfAbsent(it, target) }
                if (target.schedulable) {
                    byName.putIfAbsent(target.normalizedName, target)
                }
            }
            return LedgerTargetIndex(byId, byName)
        }
    }
}
