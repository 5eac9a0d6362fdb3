/*
 * Matches flat picks (a group key, a master and an optional light list) against groups of lights
 * whose keys may carry ignored fields, and rewrites pick lists and association overrides from the
 * result. matches is the basis for the rest: findMatch and pooledProjectKeys look at the matching
 * picks, and addFlatPicks strips a group's lights or keys out of older picks before appending a
 * pick for it. clashes reports project buckets whose groups share one pinned, normalized key but
 * resolve to different masters. applyFlatGroups turns "FLAT" override entries into per-project
 * picks and then drops the consumed tags.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.IgnoredNames.Group as IgnoredNameLookup
import com.taldarix.nightfront.processing.IgnoredNames.GroupSet as PinIndex

object FlatPickResolver {

    data class Group(
        val key: String,
        val lights: Set<Long>,
        val ignoredFields: Set<Int>
    )

    /**
     * Ties a flat group to its project and to the pin used both to mask its key in clashes and to
     * resolve overrides in applyFlatGroups.
     */
    data class LiveGroup(
        val projectKey: String,
        val pin: IgnoredNameLookup,
        val flat: Group
    )

    /**
     * master is null when the pooled group has no matching pick or findMatch rejects it for
     * disagreeing masters.
     */
    data class PooledClash(
        val projectKey: String,
        val pooledKey: String,
        val master: String?
    )

    /** Picks without lights match on the masked, normalized key; others on any shared light. */
    fun matches(pick: FlatPick, group: Group): Boolean = if (pick.lights.isEmpty()) {
        /**
         * Both keys are masked with the group's own ignoredFields, so keys that differ only in
         * those fields still match.
         */
        IgnoredNames.normalizeValue(IgnoredNames.maskFields(pick.groupKey, group.ignoredFields)) ==
            IgnoredNames.normalizeValue(IgnoredNames.maskFields(group.key, group.ignoredFields))
    } else {
        pick.lights.any { it in group.lights }
    }

    /**
     * Later picks win because the last match is returned; with ignored fields, a match is refused
     * when its masked keys disagree, e.g. matches A(master m1) and B(master m2) with different
     * selected fields give [m1, m2], so null.
     */
    fun findMatch(picks: List<FlatPick>, group: Group): FlatPick? {
        val matching = picks.filter { matches(it, group) }
        val last = matching.lastOrNull() ?: return null
        if (group.ignoredFields.isEmpty()) return last
        val agree = distinctGroupKeys(matching, group).isEmpty()
        return last.takeIf { agree }
    }

    /**
     * Returns the disagreeing masters from distinctGroupKeys, or nothing when the group has no
     * ignored fields or no pick matches.
     */
    fun pooledProjectKeys(picks: List<FlatPick>, group: Group): List<String> {
        if (group.ignoredFields.isEmpty()) return emptyList()
        val matching = picks.filter { matches(it, group) }
        if (matching.isEmpty()) return emptyList()
        return distinctGroupKeys(matching, group)
    }

    /** Masters of the latest pick per masked key; empty unless more than one distinct master remains. */
    private fun distinctGroupKeys(picks: List<FlatPick>, group: Group): List<String> {
        val byKey = linkedMapOf<List<String>, FlatPick>()
        // Walking backwards with putIfAbsent keeps the latest pick per selected field values:
        // [p1(k, a), p2(k, b)] keeps p2 for k.
        for (pick in picks.asReversed()) {
            byKey.putIfAbsent(IgnoredNames.selectFields(pick.groupKey, group.ignoredFields), pick)
        }
        val masters = byKey.values.map { it.master }.distinct()
        // Null masters count as a distinct value here, since distinct keeps one null.
        return if (masters.size > 1) masters else emptyList()
    }

    /**
     * Non-matching picks pass through, key-only matches are removed, and light picks lose the
     * group's lights; a null master only removes. Otherwise it appends one pick with the sorted
     * group lights, or, if key-only matches were recorded, one light-less pick per recorded field
     * set rebuilt with replaceFields.
     */
    fun addFlatPicks(
        picks: List<FlatPick>,
        group: Group,
        master: String?,
        others: Collection<Group>,
        pickedKeysOnly: Boolean
    ): List<FlatPick> {
        val normKey = IgnoredNames.normalizeValue(group.key)
        val pickedLights = HashSet<Long>()
        // Groups with the same normalized key are skipped so a group never counts its own
        // duplicates as other owners.
        for (other in others.filter { IgnoredNames.normalizeValue(it.key) != normKey }) {
            pickedLights.addAll(other.lights)
        }
        val acceptedKeys = linkedSetOf<List<String>>()
        val kept = ArrayList<FlatPick>()
        for (pick in picks) {
            val next = when {
                !matches(pick, group) -> pick
                pick.lights.isEmpty() -> {
                    if (group.ignoredFields.isNotEmpty() && group.lights.isEmpty()) {
                        acceptedKeys.add(IgnoredNames.selectFields(pick.groupKey, group.ignoredFields))
                    }
                    null
                }
                else -> {
                    // Example: lights [1, 2, 3], group lights {1}, pickedLights {2},
                    // pickedKeysOnly true gives [2]; an emptied pick is dropped.
                    val kept_ = pick.lights.filterNot {
                        it in group.lights ||
                            (pickedKeysOnly && it !in pickedLights)
                    }
                    if (kept_.isEmpty()) null else pick.copy(lights = kept_)
                }
            }
            if (next != null) kept.add(next)
        }
        if (master == null) return kept
        return if (acceptedKeys.isEmpty()) {
            kept + FlatPick(group.key, master, group.lights.sorted())
        } else {
            kept + acceptedKeys.map {
                FlatPick(IgnoredNames.replaceFields(group.key, group.ignoredFields, it), master)
            }
        }
    }

    fun clashes(
        map: Map<String, List<FlatPick>>,
        groups: Collection<LiveGroup>
    ): List<PooledClash> {
        val result = mutableListOf<PooledClash>()
        // A bucket needs at least two distinct normalized flat keys and two distinct non-null
        // matched masters; the pooled group unites all member lights and takes the first member's
        // ignoredFields.
        val buckets = groups.groupBy { it.projectKey to IgnoredNames.normalizeValue(it.pin.maskIgnored(it.flat.key)) }
        for ((target, raw) in buckets) {
            val (projectKey, pooledKey) = target
            val picks = map[projectKey].orEmpty()
            val members = raw.distinctBy { IgnoredNames.normalizeValue(it.flat.key) }
            if (members.size < 2) continue
            if (members.mapNotNull { findMatch(picks, it.flat)?.master }.distinct().size < 2) continue
            val pooled = Group(
                pooledKey,
                members.flatMapTo(HashSet()) { it.flat.lights },
                members.first().flat.ignoredFields
            )
            result += PooledClash(projectKey, pooledKey, findMatch(picks, pooled)?.master)
        }
        return result
    }

    fun hasFlat(map: Map<String, Map<String, String>>): Boolean = map.values.any { "FLAT" in it }

    fun applyFlatGroups(index: ProcessingIndex, groups: Collection<LiveGroup>, pickedKeysOnly: Boolean = true): ProcessingIndex {
        // Without any "FLAT" override the index is returned unchanged.
        if (!hasFlat(index.associationOverrides)) return index
        val pinIndex = PinIndex(groups.map { it.pin })
        var picks = index.projectFlatPicks
        val pickedRaws = HashSet<String>()
        val doomedRaws = HashSet<String>()
        for ((projectKey, raw) in groups.groupBy { it.projectKey }) {
            val existing = picks[projectKey].orEmpty()
            val disambiguated = raw.distinctBy { it.flat.key }
            val accepted = ArrayList<FlatPick>()
            for (group in disambiguated) {
                // master is a raw override key; the pick stores that key's "FLAT" value, not the
                // key itself.
                val master = IgnoredNames.resolveKey(index.associationOverrides, group.pin, "FLAT", pinIndex)
                if (master == null) {
                    // An unresolved group that flatPicksFor still ties to FLAT values protects
                    // every candidate raw carrying "FLAT" from removal.
                    if (flatPicksFor(index.associationOverrides, existing, group, pinIndex).isNotEmpty()) {
                        doomedRaws.addAll(IgnoredNames.orderedCandidates(index.associationOverrides.keys, group.pin, pinIndex).filter {
                            "FLAT" in index.associationOverrides.getValue(it)
                        })
                    }
                    continue
                }
                pickedRaws.add(master)
                // An existing matching pick takes precedence, yet the raw stays in pickedRaws, so
                // its tag is still dropped.
                if (existing.any { matches(it, group.flat) }) continue
                accepted.add(FlatPick(group.flat.key, index.associationOverrides.getValue(master).getValue("FLAT"), group.flat.lights.sorted()))
            }
            if (accepted.isNotEmpty()) picks = picks + (projectKey to existing + accepted)
        }
        // FLAT overrides are removed unless they are still needed by unresolved picks
        val flat = index.associationOverrides.mapValues { (raw, tags) ->
            val dropped = (pickedKeysOnly || raw in pickedRaws) && raw !in doomedRaws
            // When pickedKeysOnly is false only resolved raws drop the tag, and doomed raws always
            // keep it; entries left empty disappear.
            if (dropped) tags - "FLAT" else tags
        }.filterValues { it.isNotEmpty() }
        return index.copy(associationOverrides = flat, projectFlatPicks = picks)
    }

    /**
     * Yields the pin's "FLAT" values only when the pin has ignored fields and no pick already
     * matches; applyFlatGroups uses it only as an emptiness test.
     */
    fun flatPicksFor(
        overrides: Map<String, Map<String, String>>,
        picks: List<FlatPick>,
        group: LiveGroup,
        pinIndex: PinIndex
    ): List<String> {
        if (group.pin.ignoredFields.isEmpty()) return emptyList()
        if (picks.any { matches(it, group.flat) }) return emptyList()
        return IgnoredNames.groupValues(overrides, group.pin, pinIndex)["FLAT"].orEmpty()
    }
}
