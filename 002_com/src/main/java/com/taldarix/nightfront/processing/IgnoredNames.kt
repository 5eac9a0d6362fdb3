package com.taldarix.nightfront.processing

import com.taldarix.nightfront.model.CameraControls
import java.util.Locale

object IgnoredNames {

    // Degrees with one decimal; the locale is fixed so "270.0" is the same
    // string everywhere.
    fun formatDegrees(deg: Double): String =
        String.format(Locale.ROOT, "%.1f", deg)

    // Field positions to ignore for the controls an input lacks (empty when it
    // has both offset and readout mode: nothing to ignore).
    fun ignoredOffsetFields(controls: CameraControls): Set<Int> = ignoredFieldIndices(controls, 2)

    fun ignoredReadoutFields(controls: CameraControls): Set<Int> = ignoredFieldIndices(controls, 3)

    private fun ignoredFieldIndices(controls: CameraControls, startIndex: Int): Set<Int> {
        // Offset positions start at 2 and readout positions at 3: controls lacking only the offset
        // give {2} and {3}; lacking both give {2,3} and {3,4}.
        if (controls.hasOffset && controls.hasReadoutMode) return emptySet()
        return setOfNotNull(
            if (!controls.hasOffset) startIndex else null,
            if (!controls.hasReadoutMode) startIndex + 1 else null,
        )
    }

    // Replaces the ignored field positions with "-"; the last (value) field is
    // never masked.
    fun maskFields(name: String, ignored: Set<Int>): String =
        if (ignored.isEmpty()) name
        else name.split('|').mapIndexed { i, field ->
            if (i in ignored && i < name.split('|').lastIndex) "-" else field
        }.joinToString("|")

    // The pipe-separated values of the given field positions, ordered by index.
    fun selectFields(name: String, fields: Set<Int>): List<String> {
        val parts = name.split('|')
        // A position beyond the name's fields yields "", so the list stays aligned with the sorted
        // positions.
        return fields.sorted().map { parts.getOrElse(it) { "" } }
    }

    // Writes the given values into the ignored field positions, in ascending
    // position order; positions without a value get "-". The last (value)
    // field is left as it is.
    fun replaceFields(newName: String, ignored: Set<Int>, values: List<String>): String {
        if (ignored.isEmpty()) return newName
        val parts = newName.split('|').toMutableList()
        // Values pair with the positions in ascending order, the same order selectFields returns,
        // so the two round-trip: "a|b|c|d|e" with {2,3} and ["x","y"] gives "a|b|x|y|e".
        ignored.sorted().forEachIndexed { i, original ->
            if (original < parts.lastIndex) parts[original] = values.getOrElse(i) { "-" }
        }
        return parts.joinToString("|")
    }

    // Replaces the last (value) field with "-".
    fun markAsDash(name: String): String = name.substringBeforeLast('|') + "|-"

    fun isDash(name: String): Boolean = name.substringAfterLast('|') == "-"

    // The value field as degrees, or null for a dash, unparseable or
    // non-finite text. A ',' is accepted as decimal separator.
    fun parseValue(name: String): Double? {
        val raw = name.substringAfterLast('|')
        if (raw == "-") return null
        // NaN fails the comparison and infinities exceed MAX_VALUE, so both give null.
        return raw.trim().replace(',', '.').toDoubleOrNull()
            ?.takeIf { Math.abs(it) <= Double.MAX_VALUE }
    }

    // A numeric value rewrites to the degree format (e.g. "014.50" -> "14.5");
    // dash and unparseable values pass through unchanged.
    fun normalizeValue(name: String): String {
        // With ',' accepted, "a|3,0" becomes "a|3.0".
        val value = parseValue(name) ?: return name
        return name.substringBeforeLast('|') + "|" + formatDegrees(value)
    }

    // The name without its last (value) field.
    private fun stripLastField(name: String): String = name.substringBeforeLast('|')

    // Warning text for a group that was chosen by hand for several stems.
    fun conflictMessage(group: String, stems: List<String>): String =
        group +
            " chosen by hand twice (" + stems.joinToString(", ") +
            ") \u2014 No offset / No readout mode joins the groups they were chosen for; " +
            "rule result kept, choose one"

    // The normalized masked keys of all groups.
    private fun groupKeys(groups: Collection<Group>): Set<String> =
        groups.mapTo(HashSet()) {
            // Masked keys are normalized so that different spellings of the same value compare
            // equal.
            normalizeValue(it.maskIgnored(it.key))
        }

    // True when the masked name is the key of another group.
    private fun isConflicting(
        name: String,
        masked: Group,
        groupKeys: Set<String>,
    ): Boolean {
        val key = normalizeValue(masked.maskIgnored(name))
        // A name that masks to this group's own key is not a conflict, even though that key is in
        // the set.
        return key != normalizeValue(masked.maskIgnored(masked.key)) && key in groupKeys
    }

    // The member's deviation from the group's rotation, or null when the name
    // is not a position of this group at all.
    private fun bestDeviation(
        name: String,
        masked: Group,
        groupKeys: Set<String>,
    ): Double? {
        // Everything but the value field must match after masking; only the value may differ from
        // the key.
        if (stripLastField(masked.maskIgnored(name)) !=
            stripLastField(masked.maskIgnored(masked.key))
        ) return null
        if (isConflicting(name, masked, groupKeys)) return null
        val rot = masked.rotationDeg
        if (rot == null) {
            // Without a rotation only the dash is a position.
            return if (isDash(name)) 0.0 else null
        }
        val value = parseValue(name) ?: return null
        val deviation = FrameMath.angularSeparation(value, rot)
        // A value within this separation of the rotation is a position outright; farther values
        // need a close member position.
        if (deviation <= 1.0500000010000001) return deviation
        // A value close to any of the group's member positions is a position
        // of this group as well.
        return if (masked.memberDeg.any {
                // The deviation returned is still measured from the group's rotation, so a name
                // accepted through a member position ranks behind closer names.
                FrameMath.angularSeparation(value, it) <= 1.0500000010000001
            }
        ) deviation else null
    }

    // Positions of this group, closest to the group's rotation first; on a
    // tie, names normalizing to the group key, then the exact key, then by
    // name. Non-positions are left out.
    private fun rankCandidates(
        names: Collection<String>,
        masked: Group,
        groupKeys: Set<String>,
    ): List<String> {
        // The key is normalized without masking; in the sort, false orders before true, so matches
        // come first.
        val maskedKey = normalizeValue(masked.key)
        return names
            .mapNotNull { name -> bestDeviation(name, masked, groupKeys)?.let { name to it } }
            .sortedWith(
                compareBy<Pair<String, Double>>({ it.second },
                    { normalizeValue(it.first) != maskedKey },
                    { it.first != masked.key },
                    { it.first }),
            )
            .map { it.first }
    }

    // Dash names that mask to the group's own dash name and are not another
    // group's key; the group's own dash name first. Empty without a rotation.
    private fun sameGroupCandidates(
        names: Collection<String>,
        masked: Group,
        groupKeys: Set<String>,
    ): List<String> {
        // Without a rotation, rankCandidates already yields the dash name with deviation 0.0, so
        // returning it here as well would list it twice.
        masked.rotationDeg ?: return emptyList()
        val dashName = markAsDash(masked.key)
        // Without ignored fields, only the exact dash name can match.
        if (masked.ignoredFields.isEmpty()) {
            return listOfNotNull(dashName.takeIf { it in names && !isConflicting(it, masked, groupKeys) })
        }
        val stem = masked.maskIgnored(dashName)
        return names
            .filter {
                isDash(it) && masked.maskIgnored(it) == stem && !isConflicting(it, masked, groupKeys)
            }
            .sortedWith(compareBy({ it != dashName }, { it }))
    }

    /**
     * The two lists never overlap: with a rotation a dash value does not parse, so rankCandidates
     * leaves dash names to sameGroupCandidates.
     */
    private fun allCandidates(
        names: Collection<String>,
        masked: Group,
        groupKeys: Set<String>,
    ): List<String> =
        rankCandidates(names, masked, groupKeys) +
            sameGroupCandidates(names, masked, groupKeys)

    // The names that belong to the group, best candidate first: ranked
    // positions, then the group's dash names. Empty when no name belongs here.
    fun orderedCandidates(
        names: Collection<String>,
        masked: Group,
        groups: Collection<Group>,
    ): List<String> =
        if (names.isEmpty()) emptyList() else allCandidates(names, masked, groupKeys(groups))

    // Same ordering with the group key set taken from the prepared group set.
    fun orderedCandidates(
        names: Collection<String>,
        masked: Group,
        groups: GroupSet,
    ): List<String> =
        if (names.isEmpty()) emptyList() else allCandidates(names, masked, groups.keys)

    // Distinct values of one key across the members, one per combination of
    // ignored field values; null when the group has no ignored fields or the
    // members agree.
    private fun <V> collectValues(
        map: Map<String, Map<String, V>>,
        primaries: List<String>,
        masked: Group,
        key: String,
    ): List<V>? {
        if (masked.ignoredFields.isEmpty()) return null
        // Primaries are ordered best first, so putIfAbsent keeps the best-ranked member's value
        // for each combination of ignored field values.
        val byResidual = LinkedHashMap<List<String>, V>()
        for (p in primaries) {
            val values = map[p] ?: continue
            if (key in values) {
                byResidual.putIfAbsent(selectFields(p, masked.ignoredFields), values.getValue(key))
            }
        }
        val distinct = byResidual.values.distinct()
        // Zero or one distinct value means the members agree, which callers read as null.
        return distinct.takeIf { it.size > 1 }
    }

    fun <V> valuesFor(
        map: Map<String, V>,
        masked: Group,
        groups: Collection<Group>,
    ): List<V> {
        // Each value is wrapped under the key "" so the multi-key path can be reused.
        if (masked.ignoredFields.isEmpty() || map.isEmpty()) return emptyList()
        return groupValues(
            map.mapValues { mapOf("" to it.value) }, masked, GroupSet(groups),
        )[""] ?: emptyList()
    }

    // The keys on which the group's members disagree, with their distinct values.
    fun <V> groupValues(
        map: Map<String, Map<String, V>>,
        masked: Group,
        groups: GroupSet,
    ): Map<String, List<V>> {
        if (masked.ignoredFields.isEmpty() || map.isEmpty()) return emptyMap()
        val primaries = orderedCandidates(map.keys, masked, groups)
        // getValue cannot fail here because every primary comes from map.keys.
        val keys = primaries.flatMap { map.getValue(it).keys }.distinct()
        return keys.mapNotNull { key -> collectValues(map, primaries, masked, key)?.let { key to it } }
            .toMap()
    }

    // The first candidate of the group that holds the key, or null when none
    // does or the members disagree on its value.
    fun resolveKey(
        map: Map<String, Map<String, *>>,
        masked: Group,
        key: String,
        groups: GroupSet,
    ): String? {
        val primaries = orderedCandidates(map.keys, masked, groups)
        // When the members disagree, no member is chosen, rather than the best-ranked one.
        if (collectValues(map, primaries, masked, key) != null) return null
        return primaries.firstOrNull { key in (map[it] ?: emptyMap<String, Any?>()) }
    }

    fun resolveKey(
        map: Map<String, Map<String, *>>,
        masked: Group,
        key: String,
        groups: Collection<Group>,
    ): String? =
        resolveKey(map, masked, key, GroupSet(groups))

    // The best candidate's value, or null when there is no candidate or the
    // members of a masked group disagree.
    fun <V> pickValue(
        map: Map<String, V>,
        masked: Group,
        groups: GroupSet,
    ): V? {
        val primaries = orderedCandidates(map.keys, masked, groups)
        val first = primaries.firstOrNull() ?: return null
        // Only a group with ignored fields can have disagreeing members; otherwise the best
        // candidate's value is returned directly.
        if (masked.ignoredFields.isNotEmpty() &&
            collectValues(
                map.mapValues { mapOf("" to it.value) }, primaries, masked, "",
            ) != null
        ) return null
        return map[first]
    }

    fun <V> pickValue(
        map: Map<String, V>,
        masked: Group,
        groups: Collection<Group>,
    ): V? =
        pickValue(map, masked, GroupSet(groups))

    fun bestCandidate(
        names: Collection<String>,
        masked: Group,
        groups: Collection<Group>,
    ): String? =
        orderedCandidates(names, masked, groups).firstOrNull()

    // Moves the key's values of all members that map to the group's masked key
    // over to the group's names, and relocates the values found there to the
    // keys of the other groups those members also belong to. A non-null choice
    // is then written to the group's names; with a choice the group's dash
    // names keep their own values.
    fun <V> applyChoice(
        map: Map<String, Map<String, V>>,
        group: Group,
        key: String,
        choice: V?,
        groups: Collection<Group>,
    ): Map<String, Map<String, V>> {
        // The group joins the others once, even when it is already among them.
        val all = (groups + group).distinct()
        val allKeys = groupKeys(all)
        val maskedKey = normalizeValue(group.key)
        // Context groups are those whose masked key normalizes to this group's unmasked key; all
        // others may receive relocated values.
        val (context, others) = all.partition { normalizeValue(it.maskIgnored(it.key)) == maskedKey }
        val transfer = LinkedHashSet<String>()
        val targets = LinkedHashSet<List<String>>()
        for (ctx in context) {
            val dashNames = sameGroupCandidates(map.keys, ctx, allKeys)
            val holders = allCandidates(map.keys, ctx, allKeys).filter { key in (map[it] ?: emptyMap()) }
            // With a choice, the group's dash names stay out of the transfer and keep their own
            // values; without one, every holder moves.
            transfer.addAll(holders.filter { !(choice != null && it in dashNames) })
            if (group.ignoredFields.isNotEmpty()) {
                // One target per combination of ignored field values among the holders, so the
                // choice is written once per combination.
                for (p in holders) targets.add(selectFields(p, group.ignoredFields))
            }
        }
        // Values the transferred members carry for other groups, keyed by the
        // name they move to.
        val relocated = LinkedHashMap<String, V>()
        // Sorted by key so that when two groups relocate to the same name, the one with the
        // smaller key wins through putIfAbsent.
        for (other in others.sortedBy { it.key }) {
            val ranked = allCandidates(map.keys, other, allKeys)
            if (other.ignoredFields.isEmpty()) {
                val carrier =
                    ranked.firstOrNull { key in (map[it] ?: emptyMap()) } ?: continue
                if (carrier in transfer) {
                    // For a group without ignored fields, only its top-ranked holder can be
                    // relocated.
                    relocated.putIfAbsent(other.key, map.getValue(carrier).getValue(key))
                }
                continue
            }
            // One carrier per combination of ignored field values.
            val byResidual = LinkedHashMap<List<String>, String>()
            for (p in ranked) {
                if (key in (map[p] ?: emptyMap())) {
                    byResidual.putIfAbsent(selectFields(p, other.ignoredFields), p)
                }
            }
            for ((residual, carrier) in byResidual) {
                if (carrier in transfer) {
                    relocated.putIfAbsent(
                        replaceFields(other.key, other.ignoredFields, residual),
                        map.getValue(carrier).getValue(key),
                    )
                }
            }
        }
        // The input map is left unchanged; inner maps are replaced through plus and minus rather
        // than altered.
        val next = LinkedHashMap(map)
        for (primary in transfer) {
            // A member that loses its last key is removed entirely.
            val remaining = next.getValue(primary) - key
            if (remaining.isEmpty()) next.remove(primary) else next[primary] = remaining
        }
        // Relocations are applied after the removals, so a name that was transferred can still
        // receive a value for another group.
        for ((target, value) in relocated) {
            next[target] = (next[target] ?: emptyMap()) + (key to value)
        }
        if (choice != null) {
            // With no holder to give an ignored field combination, or with no ignored fields, the
            // choice goes only to the group's own key.
            val manual = if (targets.isEmpty()) listOf(group.key)
                else targets.map { replaceFields(group.key, group.ignoredFields, it) }
            for (target in manual) {
                next[target] = (next[target] ?: emptyMap()) + (key to choice)
            }
        }
        return next
    }

    fun <V> applyChoice(
        map: Map<String, V>,
        group: Group,
        choice: V?,
        groups: Collection<Group>,
    ): Map<String, V> =
        applyChoice(map.mapValues { mapOf("" to it.value) }, group, "", choice, groups)
            .mapValues { it.value.getValue("") }

    // Merges the values per stem (names with a dashed value field) and counts
    // the values that differ from the one kept.
    fun <V> groupAndCount(
        map: Map<String, Map<String, V>>,
        groups: Collection<Group>,
    ): Pair<Map<String, Map<String, V>>, Int> {
        val byStem = LinkedHashMap<String, MutableList<String>>()
        // Names differing only in value share a stem: "a|1.0" and "a|2.0" both go to "a|-".
        for (name in map.keys) byStem.getOrPut(markAsDash(name)) { mutableListOf() }.add(name)
        var conflicts = 0
        val grouped = LinkedHashMap<String, Map<String, V>>()
        // Stems are processed in sorted order so the output order does not depend on the input
        // map's order.
        for ((stem, primaries) in byStem.toSortedMap()) {
            var cross = groups
                .filter { it.maskIgnored(markAsDash(it.key)) == it.maskIgnored(stem) }
                .sortedBy { it.key }
            val values = LinkedHashMap<String, V>()
            val keys = primaries.flatMap { map.getValue(it).keys }.distinct()
            for (key in keys) {
                // The names the matching groups resolve to come first, then
                // the stem's own members in name order.
                val crossValues = cross.mapNotNull { resolveKey(map, it, key, groups) }
                val pool = (crossValues + primaries.sorted()).distinct()
                val kept = pool
                    .filter { it in primaries && key in map.getValue(it) }
                    .map { map.getValue(it).getValue(key) }
                // kept is never empty, because each key comes from some primary and every primary
                // is in the pool.
                values[key] = kept.first()
                // Counts the distinct values other than the one kept: values 5, 5, 7 and 8 with 5
                // kept add 2.
                conflicts += kept.distinct().count { it != kept.first() }
            }
            grouped[stem] = values
        }
        return grouped to conflicts
    }

    // Single-value form of groupAndCount.
    fun <V> flattenAndCount(
        map: Map<String, V>,
        groups: Collection<Group>,
    ): Pair<Map<String, V>, Int> {
        val (grouped, conflicts) =
            groupAndCount(map.mapValues { mapOf("" to it.value) }, groups)
        return grouped.mapValues { it.value.getValue("") } to conflicts
    }

    // Merges the member values per key; keys on which the members of a masked
    // group disagree are dropped.
    fun <V> flattenValues(
        map: Map<String, Map<String, V>>,
        masked: Group,
        groups: GroupSet,
    ): Map<String, V> {
        val merged = LinkedHashMap<String, V>()
        val primaries = orderedCandidates(map.keys, masked, groups)
        // best candidate first, so its value wins within the group
        for (primary in primaries) map[primary]?.forEach { (key, value) -> merged.putIfAbsent(key, value) }
        if (masked.ignoredFields.isNotEmpty()) {
            // Removing from the keys view drops the entries from merged.
            merged.keys.removeAll { collectValues(map, primaries, masked, it) != null }
        }
        return merged
    }

    data class Group(
        val key: String,
        val rotationDeg: Double?,
        // distinct rotator positions of the members, ascending
        val memberDeg: List<Double>,
        // field positions masked out of member names
        val ignoredFields: Set<Int>,
    ) {
        fun maskIgnored(name: String): String = IgnoredNames.maskFields(name, ignoredFields)

        companion object {
            @JvmField
            var count = 0

            fun create(
                key: String,
                rotationDeg: Double?,
                headers: Collection<FrameHeader>,
                ignoredFields: Set<Int>,
            ) =
                Group(
                    key,
                    rotationDeg,
                    if (rotationDeg == null) emptyList()
                    else headers.mapNotNull { it.rotatorDeg }.distinct().sorted(),
                    ignoredFields,
                )
        }
    }

    // Groups with their key set built once, for callers resolving many groups
    // against one group set.
    class GroupSet(groups: Collection<Group>) {
        val groups: List<Group> = groups.toList()
        /**
         * Computed once here, so resolving many groups against one set does not rebuild the key
         * set each time.
         */
        val keys: Set<String> = groupKeys(this.groups)

        companion object {
            @JvmStatic
            val EMPTY = GroupSet(emptyList())
        }
    }
}
