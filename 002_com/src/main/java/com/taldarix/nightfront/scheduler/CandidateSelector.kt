@file:JvmName("CandidateSelector")

package com.taldarix.nightfront.scheduler

import com.taldarix.nightfront.model.Target
import kotlin.ranges.coerceIn

/**
 * Distinct [groupKey] values in [candidates], in their original
 * encounter order.
 */
fun distinctValues(
    candidates: List<Target>,
    groupKey: (Target) -> Int,
): List<Int> {
    val out = ArrayList<Int>(candidates.size)
    for (c in candidates) {
        val k = groupKey(c)
        // The `in` test is linear, so this costs O(n²) in the number of candidates.
        if (k !in out) out.add(k)
    }
    return out
}

/**
 * Returns the index of [current]'s group among the distinct group keys,
 * together with the number of distinct keys. [current] is looked up by
 * reference identity; returns null when it is not in [candidates].
 */
fun positionWithCount(
    candidates: List<Target>,
    current: Target,
    groupKey: (Target) -> Int,
): Pair<Int, Int>? {
    // The identity check means a target equal to a candidate, but not the same object, yields
    // null.
    if (candidates.none { it === current }) return null
    val distinct = distinctValues(candidates, groupKey)
    val idx = distinct.indexOf(groupKey(current))
    return if (idx < 0) null else idx to distinct.size
}

/**
 * Groups [candidates] by [groupKey] in first-seen order and returns them
 * rotated to start at the group at [groupFraction] of the group count
 * (clamped to `[0, groupCount-1]`). Groups with more than one member are
 * sorted by [tieBreak].
 */
fun rotatedGroups(
    groupFraction: Double,
    candidates: List<Target>,
    groupKey: (Target) -> Int,
    tieBreak: Comparator<Target>,
): List<Target> {
    val groups = ArrayList<MutableList<Target>>(candidates.size)
    // Maps each key to its group's position in [groups].
    val byKey = HashMap<Int, Int>(candidates.size * 2)
    for (c in candidates) {
        val k = groupKey(c)
        val existing = byKey[k]
        if (existing == null) {
            groups.add(ArrayList<Target>(2))
            byKey[k] = groups.size - 1
            groups[byKey[k]!!].add(c)
        } else {
            groups[existing].add(c)
        }
    }
    // E.g. fraction 0.5 over 4 groups starts at group 2, and 1.0 clamps to group 3. With no
    // candidates the range is empty and coerceIn throws.
    val g = (groupFraction * groups.size).toInt().coerceIn(0, groups.size - 1)
    val rotated = ArrayList<Target>(candidates.size)
    for (i in groups.indices) {
        val group = groups[(g + i) % groups.size]
        // Sorting in place is confined to local group lists, so the caller's list keeps its order.
        if (group.size > 1) group.sortWith(tieBreak)
        rotated.addAll(group)
    }
    return rotated
}

/**
 * Picks the distinct group at [ring] of the group count (clamped to
 * `[0, distinctCount-1]`) and returns its [tieBreak]-best candidate.
 * Throws [NoSuchElementException] when [candidates] is empty.
 */
fun pickCandidate(
    ring: Double,
    candidates: List<Target>,
    groupKey: (Target) -> Int,
    tieBreak: Comparator<Target>,
): Target {
    val distinct = distinctValues(candidates, groupKey)
    if (distinct.isEmpty()) throw NoSuchElementException("no candidates to pick from")
    // E.g. ring 0.99 over 3 groups gives index 2, and ring 1.0 clamps to 2.
    val idx = (ring * distinct.size).toInt().coerceIn(0, distinct.size - 1)
    val targetGroup = distinct[idx]
    // The key was taken from candidates, so bestAt always finds a match here.
    return bestAt(targetGroup, candidates, groupKey, tieBreak)!!
}

/**
 * The [tieBreak]-smallest candidate whose key equals [groupKey], or null
 * when there is none.
 */
fun bestAt(
    groupKey: Int,
    candidates: List<Target>,
    groupKeyFn: (Target) -> Int,
    tieBreak: Comparator<Target>,
): Target? {
    var best: Target? = null
    for (c in candidates) {
        if (groupKeyFn(c) == groupKey) {
            // The strict comparison keeps the earliest candidate when two compare equal.
            if (best == null || tieBreak.compare(c, best) < 0) best = c
        }
    }
    return best
}
