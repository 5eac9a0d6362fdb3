package com.taldarix.nightfront.skymap

import java.time.Instant

object GalleryGrouping {

    /** The grouping key of an entry, by prefix:
     *    • `sys:<id>` — the trimmed imaging system id.
     *    • `rig:<text>` — the trimmed, lowercased free-text rig (no system id).
     *    • `none`    — neither is set. */
    fun groupKey(entry: GalleryEntry): String {
        entry.imagingSystemId?.trim()?.takeIf { it.isNotEmpty() }?.let { return "sys:$it" }
        entry.rig?.trim()?.takeIf { it.isNotEmpty() }?.let { return "rig:${it.lowercase()}" }
        return "none"
    }

    /**
     *  Maps every grouping key in [entries] to the key it is shown under.
     *  Keys stay themselves, except `sys:` keys without a resolved name: those
     *  are merged by their most common rig name, either into the one named
     *  system carrying that name, or into the first unnamed system seen with it.
     */
    fun groupLabels(
        entries: List<GalleryEntry>,
        resolveName: (String) -> String?,
    ): Map<String, String> {
        val byKey = entries.groupBy { groupKey(it) }

        // Normalised resolved name -> system key, for names held by exactly one system.
        val overrideNames = byKey.keys
            .filter { hasOverride(resolveName, it) }
            .groupBy { normalizeLabel(resolveName(it.removePrefix("sys:"))!!) }
            .filterValues { it.size == 1 }
            .mapValues { (_, keys) -> keys.single() }

        // Insertion order follows byKey, which groupBy builds in first-appearance order, so "first
        // unnamed system seen" depends on the order of entries.
        val resolved = LinkedHashMap<String, String>()
        val taken = LinkedHashMap<String, String>()
        for ((key, values) in byKey) {
            resolved[key] = key
            if (!key.startsWith("sys:")) continue
            if (hasOverride(resolveName, key)) continue   // named systems keep their own key
            // An unnamed system whose entries carry no rig text has no name to merge by and keeps
            // its own key.
            val base = normalizeLabel(values.mostCommonName() ?: continue)
            // A uniquely named system wins; otherwise the first unnamed key with this name claims
            // it. For example, unnamed sys:a and sys:b both mostly "EdgeHD" both map to sys:a. If
            // two named systems share the name, overrideNames drops it, so unnamed ones merge
            // among themselves.
            resolved[key] = overrideNames[base]
                ?: taken.getOrPut(base) { key }
        }
        return resolved
    }

    /**
     * Rig groups present in [entries], most entries first (ties: label, case-insensitive).
     * `sys:` groups are labelled with the resolved system name, else the most common
     * rig name, else [systemLabel]; `rig:` groups with their rig text; the rest with
     * [noneLabel].
     */
    fun summarizeGroups(
        entries: List<GalleryEntry>,
        resolveName: (String) -> String?,
        systemLabel: String,
        noneLabel: String,
    ): List<RigChip> {
        val labels = groupLabels(entries, resolveName)
        // getValue cannot miss, because labels was built from these same entries and holds every
        // key groupKey returns.
        return entries.groupBy { labels.getValue(groupKey(it)) }.map { (key, values) ->
            val label = when {
                // For a merged group the key is the target system, so its resolved name applies,
                // else the most common rig across all merged entries.
                key.startsWith("sys:") -> resolveName(key.removePrefix("sys:"))
                    ?.takeIf { it.isNotBlank() }
                    ?: values.mostCommonName()
                    ?: systemLabel
                // Non-null, since a rig: key only arises from non-blank rig text. The chip keeps
                // the first entry's casing although the key is lowercased.
                key.startsWith("rig:") -> values.first().rig!!.trim()
                else -> noneLabel
            }
            RigChip(key, label, values.size)
        }.sortedWith(
            compareByDescending<RigChip> { it.count }.thenBy { it.label.lowercase() },
        )
    }

    /**
     * Ties on count go to the greater string, so {"A"=2, "B"=2} gives "B". Null when no entry has
     * non-blank rig text.
     */
    private fun List<GalleryEntry>.mostCommonName(): String? = mapNotNull { entry ->
        entry.rig?.trim()?.takeIf { it.isNotEmpty() }
    }.groupingBy { it }.eachCount().maxWithOrNull(
        compareBy<Map.Entry<String, Int>> { it.value }.thenBy { it.key },
    )?.key

    /** Selected labels that still exist among the groups of [entries], ready for
     *  [matchesFilter]; empty when nothing is selected. */
    fun matchingLabels(
        entries: List<GalleryEntry>,
        selectedLabels: Set<String>,
        resolveName: (String) -> String?,
    ): Set<String> =
        intersectLabels(selectedLabels, groupLabels(entries, resolveName))

    /**
     * An empty result means "no filter", so a selection whose labels have all vanished shows
     * everything.
     */
    private fun intersectLabels(selectedLabels: Set<String>, labels: Map<String, String>): Set<String> =
        if (selectedLabels.isEmpty()) emptySet()
        else selectedLabels intersect labels.values.toSet()

    /** The selection after picking/un-picking [label], limited to labels in
     *  [availableLabels]. */
    fun toggleLabel(selectedLabels: Set<String>, label: String, availableLabels: Set<String>): Set<String> {
        // Stale labels are dropped first, so toggling never revives a label that no longer exists.
        val base = selectedLabels intersect availableLabels
        return if (label in base) base - label else base + label
    }

    /** Whether [entry] is in [selectedLabels] (empty = all rigs) and, when
     *  [placementOnly] is set, is unplaced. [labels] comes from [groupLabels]. */
    fun matchesFilter(
        entry: GalleryEntry,
        selectedLabels: Set<String>,
        placementOnly: Boolean,
        labels: Map<String, String>,
    ): Boolean {
        // Falls back to the raw key when the entry was not among those passed to groupLabels.
        val label = labels[groupKey(entry)] ?: groupKey(entry)
        return (selectedLabels.isEmpty() || label in selectedLabels) && (!placementOnly || entry.isUnplaced)
    }

    fun filterEntries(
        entries: List<GalleryEntry>,
        selectedLabels: Set<String>,
        placementOnly: Boolean,
        resolveName: (String) -> String?,
    ): List<GalleryEntry> {
        val labels = groupLabels(entries, resolveName)
        val label = intersectLabels(selectedLabels, labels)
        return entries.filter { matchesFilter(it, label, placementOnly, labels) }
    }

    /** How many [entries] are unplaced within the selected rigs (empty = all). */
    fun countMatching(
        entries: List<GalleryEntry>,
        selectedLabels: Set<String>,
        resolveName: (String) -> String?,
    ): Int {
        val labels = groupLabels(entries, resolveName)
        val liveLabel = intersectLabels(selectedLabels, labels)
        return entries.count {
            it.isUnplaced && (liveLabel.isEmpty() || (labels[groupKey(it)] ?: groupKey(it)) in liveLabel)
        }
    }

    /** Whether [placementOnly] is on and some entry in the selected rigs is
     *  still unplaced. */
    fun hasMatching(
        entries: List<GalleryEntry>,
        selectedLabels: Set<String>,
        placementOnly: Boolean,
        resolveName: (String) -> String?,
    ): Boolean = placementOnly && countMatching(entries, selectedLabels, resolveName) > 0

    /** The kind of solve a [placement] came from, read off its source. */
    fun solveKind(placement: Placement): SolveStage = when (placement.source) {
        "pixinsight", "astap", "astrometry-net" -> SolveStage.SOLVED
        "header-wcs" -> SolveStage.HEADER
        "snapped", "pinned", "hand" -> SolveStage.HAND
        else -> SolveStage.OTHER
    }

    /** Order [entries] by [status]:
     *   • POSTED — newest posted time first.
     *   • CAPTURED — latest capture date text first.
     *   • RA — by the WCS right ascension; entries without a WCS sort last.
     *   • NAME — by title, case-insensitive.
     *  Ties keep the original list order. */
    fun sortEntries(entries: List<GalleryEntry>, status: PostStatus): List<GalleryEntry> {
        val indexed = entries.withIndex()
        return when (status) {
            // Missing or unparsable times become Instant.MIN and so sort last under descending
            // order.
            PostStatus.POSTED ->
                indexed.sortedWith(
                    compareByDescending<IndexedValue<GalleryEntry>> { parseCaptureInstant(it.value) ?: Instant.MIN }
                        .thenBy { it.index },
                ).map { it.value }
            // Plain string comparison, so the date text must sort lexicographically. Absent dates
            // become "" and go last.
            PostStatus.CAPTURED ->
                indexed.sortedWith(
                    compareByDescending<IndexedValue<GalleryEntry>> { captureDateText(it.value).orEmpty() }
                        .thenBy { it.index },
                ).map { it.value }
            // Entries without a WCS get Double.MAX_VALUE and sort after all real values. The index
            // breaks ties.
            PostStatus.RA ->
                indexed.sortedWith(compareBy({ it.scaleKey() }, { it.indexKey() })).map { it.value }
            PostStatus.NAME ->
                indexed.sortedWith(
                    compareBy({ it.nameKey() }, { it.tieIndexKey() }),
                ).map { it.value }
        }
    }

    /** The posted-at timestamp, or null when absent or unparsable. */
    private fun parseCaptureInstant(entry: GalleryEntry): Instant? =
        entry.postedAtUtc?.let { raw -> runCatching { Instant.parse(raw) }.getOrNull() }

    /**
     * The end of a range is preferred over its start.
     */
    private fun captureDateText(entry: GalleryEntry): String? =
        entry.captured?.let { date -> date.to ?: date.from }

    // Sort keys for [sortEntries].
    private fun IndexedValue<GalleryEntry>.scaleKey(): Double = value.placement?.wcs?.crval1 ?: Double.MAX_VALUE

    private fun IndexedValue<GalleryEntry>.indexKey(): Int = index

    private fun IndexedValue<GalleryEntry>.nameKey(): String = value.title.lowercase()

    private fun IndexedValue<GalleryEntry>.tieIndexKey(): Int = index

    private fun hasOverride(
        resolveName: (String) -> String?,
        key: String,
    ): Boolean = key.startsWith("sys:") &&
        resolveName(key.removePrefix("sys:"))?.isNotBlank() == true

    private fun normalizeLabel(label: String): String = label.trim().lowercase()
}
