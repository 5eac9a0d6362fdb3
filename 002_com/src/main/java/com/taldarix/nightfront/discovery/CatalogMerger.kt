package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.astro.angularSeparation
import com.taldarix.nightfront.catalog.normalize

/**
 * Merge the independent community catalogs into one canonical set.
 *
 * Rows are merged when they share a normalized designation within the same type rank, or when
 * rows from different input lists lie close together relative to their size.
 */
object CatalogMerger {

    /**
     * Identifier prefixes left out of indexing when followed by a non-letter, so that
     * identifiers such as `arpNNA` / `arpNNB` do not link distinct objects.
     */
    private val DOMAIN_PREFIXES: List<String> = listOf("arp", "vv")

    /** How an overlooked object was absorbed, for the report. */
    data class MergedPair(val kept: String, val absorbed: String, val reason: String)

    data class MergeReport(
        val inputRows: Int,
        val canonicalRows: Int,
        /** Rows collapsed by a shared designation. */
        val byIdentifier: List<MergedPair>,
        /** Rows collapsed by position. */
        val byCoordinate: List<MergedPair>,
    )

    data class Result(
        val objects: List<CatalogObject>,
        val report: MergeReport,
    )

    fun mergeAll(lists: List<List<CatalogObject>>): Result {
        val merged = ArrayList<CatalogObject>()
        /**
         * Which input catalog each canonical row came from. Rows from the same list are never
         * merged by position.
         */
        val sourceIndex = ArrayList<Int>()
        val identifierMap = HashMap<String, Int>()
        val byIdentifier = ArrayList<MergedPair>()
        val byCoordinate = ArrayList<MergedPair>()
        var inputRows = 0

        for ((listIndex, list) in lists.withIndex()) {
            for (candidate in list) {
                inputRows += 1
                val ids = identifierKeys(candidate)

                // Keys carry the candidate's type rank, so only rows of the same rank can match.
                // The first identifier that hits wins.
                val existing = ids.asSequence()
                    .mapNotNull { identifierMap[indexKey(it, candidate)] }
                    .firstOrNull { typeRank(merged[it]) == typeRank(candidate) }

                if (existing != null) {
                    byIdentifier += MergedPair(merged[existing].designation, candidate.designation, "shared designation")
                    merged[existing] = mergeObjects(merged[existing], candidate)
                    // Re-indexing maps the absorbed designation and names to the kept row. Keys
                    // already owned by another row stay with that row.
                    registerIdentifiers(identifierMap, existing, merged[existing])
                    continue
                }

                // Linear scan in insertion order, so the earliest matching row absorbs the
                // candidate. Rows from the candidate's own list are skipped.
                val neighbour = merged.indices.firstOrNull { i ->
                    sourceIndex[i] != listIndex && isNearDuplicate(merged[i], candidate)
                }

                if (neighbour != null) {
                    val arcmin = angularSeparation(
                        merged[neighbour].raDeg, merged[neighbour].decDeg,
                        candidate.raDeg, candidate.decDeg,
                    ) * 60.0
                    byCoordinate += MergedPair(
                        merged[neighbour].designation,
                        candidate.designation,
                        "within %.1f' of each other".format(arcmin),
                    )
                    merged[neighbour] = mergeObjects(merged[neighbour], candidate)
                    registerIdentifiers(identifierMap, neighbour, merged[neighbour])
                    continue
                }

                merged += candidate
                sourceIndex += listIndex
                val index = merged.lastIndex
                // putIfAbsent keeps the first canonical row that claimed a key, so a later row
                // never takes over an identifier already indexed.
                for (key in ids) identifierMap.putIfAbsent(indexKey(key, candidate), index)
            }
        }

        return Result(
            merged,
            MergeReport(
                inputRows = inputRows,
                canonicalRows = merged.size,
                byIdentifier = byIdentifier,
                byCoordinate = byCoordinate,
            ),
        )
    }

    /**
     * True when both rows have the same type rank, both have a positive major axis, and they lie
     * within a quarter of the smaller major axis of each other; the separation is capped at half
     * a degree.
     */
    private fun isNearDuplicate(a: CatalogObject, b: CatalogObject): Boolean {
        if (typeRank(a) != typeRank(b)) return false
        // A row without a positive major axis is never merged by position.
        val aMajor = a.majorAxisArcmin ?: return false
        val bMajor = b.majorAxisArcmin ?: return false
        if (aMajor <= 0.0 || bMajor <= 0.0) return false
        // Tolerance is in degrees: a quarter of the smaller major axis, capped at 0.5°. For axes
        // of 20' and 8' this gives 8/60*0.25 ≈ 0.033°, or 2'. The cap only applies once the
        // smaller axis reaches 120'.
        val coordinateTolerance = minOf(minOf(aMajor, bMajor) / 60.0 * 0.25, 0.5)
        return angularSeparation(a.raDeg, a.decDeg, b.raDeg, b.decDeg) <= coordinateTolerance
    }

    /**
     * Fields of a always win, and b only fills nulls. Identifiers are deduplicated by normalized
     * form, keeping the first spelling seen.
     */
    private fun mergeObjects(a: CatalogObject, b: CatalogObject): CatalogObject =
        a.copy(
            commonName = a.commonName ?: b.commonName,
            vMag = a.vMag ?: b.vMag,
            bMag = a.bMag ?: b.bMag,
            majorAxisArcmin = a.majorAxisArcmin ?: b.majorAxisArcmin,
            minorAxisArcmin = a.minorAxisArcmin ?: b.minorAxisArcmin,
            positionAngleDeg = a.positionAngleDeg ?: b.positionAngleDeg,
            surfaceBrightness = a.surfaceBrightness ?: b.surfaceBrightness,
            identifiers = (a.identifiers + b.designation + b.identifiers)
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .distinctBy { normalize(it) },
        )

    private val primaryTypeCodes = setOf("DrkN")
    private val secondaryTypeCodes = setOf("GClus")
    private val tertiaryTypeCodes = setOf("GGroup")

    // Type ranks group object classes into broad kinds so we only merge like-with-like:
    // a dark nebula is never collapsed with a galaxy that happens to overlap it on the sky.
    private fun typeRank(obj: CatalogObject): Int = when (obj.otype) {
        in primaryTypeCodes -> 1     // Dark nebulae
        in secondaryTypeCodes -> 2   // Galaxy cluster
        in tertiaryTypeCodes -> 3    // Group of galaxies
        else -> 0
    }

    /** Identifiers used for indexing, with the domain prefixes excluded from the alternate names. */
    private fun identifierKeys(obj: CatalogObject): List<String> {
        val candidates = listOf(obj.designation) +
            obj.identifiers.filterNot { id -> DOMAIN_PREFIXES.any { id.matchesPrefix(it) } }
        // Names that normalize to empty are dropped so they never index anything.
        return candidates.map { normalize(it) }.filter { it.isNotEmpty() }
    }

    /**
     * "arp12" matches "arp", but "arpA" and a bare "arp" do not. The comparison is on lowercase,
     * so prefixes must be lowercase.
     */
    private fun String.matchesPrefix(prefix: String): Boolean {
        val trimmed = trim()
        return trimmed.lowercase().startsWith(prefix) &&
            trimmed.length > prefix.length &&
            !trimmed[prefix.length].isLetter()
    }

    /**
     * The same name under different type ranks yields distinct keys, so it never links objects
     * across ranks.
     */
    private fun indexKey(normalizedId: String, obj: CatalogObject): String = "$normalizedId#${typeRank(obj)}"

    private fun registerIdentifiers(map: HashMap<String, Int>, index: Int, merged: CatalogObject) {
        for (key in identifierKeys(merged)) {
            map.putIfAbsent(indexKey(key, merged), index)
        }
    }
}
