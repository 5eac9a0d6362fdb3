package com.taldarix.nightfront.scheduling

import com.taldarix.nightfront.model.Target
import java.util.NoSuchElementException

/*
 * Candidate-set selection formulas shared by the GA domain operators.
 *
 * Every function takes the group key and the comparator as parameters.
 * Tie-breaking contract: every order takes the FIRST element under a STRICT
 * `<` comparison, i.e. ties resolve to the earliest position in list order.
 */

/** Distinct keys of [targets] in first-occurrence order. */
fun distinctKeys(targets: List<Target>, key: (Target) -> Int): List<Int> {
    val keys = ArrayList<Int>(targets.size)
    targets.forEach { target ->
        val k = key(target)
        // The linear membership test keeps first-occurrence order at O(n·k) cost.
        if (k !in keys) keys += k
    }
    return keys
}

/** Position of [target]'s key among [distinctKeys] and the number of distinct keys; null if [target] is not in [targets] (by identity) or its key is absent. */
fun positionInGroups(targets: List<Target>, target: Target, key: (Target) -> Int): Pair<Int, Int>? {
    // Identity check: an equal but distinct instance yields null.
    if (targets.none { it === target }) return null
    val groups = distinctKeys(targets, key)
    val slot = groups.indexOf(key(target))
    return if (slot < 0) null else Pair(slot, groups.size)
}

/** Round-robin cluster ORDER: groups by key, starts at the (coerced) fraction-chosen group and flattens the groups, each sorted by [comparator]. */
fun roundRobinOrder(
    fraction: Double,
    targets: List<Target>,
    key: (Target) -> Int,
    comparator: Comparator<Target>,
): List<Target> {
    val clusters = ArrayList<MutableList<Target>>(targets.size)
    val slots = HashMap<Int, Int>(targets.size * 2)
    targets.forEach { target ->
        val rawSlot = slots.getOrPut(key(target)) {
            clusters.add(ArrayList(2))
            clusters.size - 1
        }
        clusters[rawSlot].add(target)
    }
    // Fraction 0.5 over 4 clusters starts at 2, and coercion clamps 1.0 or negatives. Empty
    // targets make coerceIn(0, -1) throw IllegalArgumentException.
    val start = (fraction * clusters.size).toInt().coerceIn(0, clusters.size - 1)
    val ordered = ArrayList<Target>(targets.size)
    for (offset in clusters.indices) {
        // Wraps around, so starting at 2 of 4 visits clusters 2, 3, 0, 1.
        val cluster = clusters[(start + offset) % clusters.size]
        if (cluster.size > 1) cluster.sortWith(comparator)
        ordered += cluster
    }
    return ordered
}

/** Group pick + in-group pick in one call. Throws NoSuchElementException on empty. */
fun pickCandidate(
    fraction: Double,
    targets: List<Target>,
    key: (Target) -> Int,
    comparator: Comparator<Target>,
): Target {
    val groups = distinctKeys(targets, key)
    if (groups.isEmpty()) throw NoSuchElementException("no candidates to pick from")
    // Same mapping as roundRobinOrder: fraction 0.99 over 3 groups picks slot 2.
    val chosenSlot = (fraction * groups.size).toInt().coerceIn(0, groups.size - 1)
    val chosen = groups[chosenSlot]
    return targets.fold<Target, Target?>(null) { best, target ->
        when {
            key(target) != chosen -> best
            // Strict < keeps the earliest target on ties. The chosen key came from targets, so the
            // fold never ends null.
            best == null || comparator.compare(target, best) < 0 -> target
            else -> best
        }
    }!!
}
