package com.taldarix.nightfront.planning.generation

import com.taldarix.nightfront.model.Target

/**
 * Priority ordering + label normalisation shared by the plan builders.
 */
object NameOrdering {
    /** Comparator ordering targets by the priority-name list. Names not in the
     *  list sort to the end. A target is looked up by its mosaic id when it
     *  has one, else by its display name. */
    fun orderByNames(names: List<String>?): Comparator<Target> {
        val ranks = HashMap<String, Int>()
        // putIfAbsent means a name listed twice keeps its first, higher rank.
        names?.forEachIndexed { i, n -> ranks.putIfAbsent(n, i) }
        return compareBy {
            // A mosaic id, when present, overrides the display name for lookup.
            val key = it.mosaicId ?: it.displayName
            ranks[key] ?: Int.MAX_VALUE
        }
    }

    /** Text of the entry's label before the first " (", trimmed.
     *  Fallback: the whole label. */
    fun labelOf(entry: PlanEntry): String {
        val name = entry.label.substringBefore(" (").trim()
        // A label that is blank or begins with " (" trims to empty, so the whole label is used.
        return name.ifEmpty { entry.label }
    }
}
