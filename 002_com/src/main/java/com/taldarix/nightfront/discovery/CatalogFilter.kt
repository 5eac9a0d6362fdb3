package com.taldarix.nightfront.discovery

/**
 * Filter palettes over catalog types and labels — [matches] says whether an object of that kind
 * is shown under the filter.
 *
 * Objects are filtered by their broad `otype` ("G", "GClus", "HII", "OCl", ...) and by their
 * morphology code (e.g. "SB(s)c"). Filters that the catalog data cannot support are listed in
 * [UNSUPPORTED_NOTE].
 */
enum class CatalogFilter(
    val group: FilterGroup,
    val label: String,
    private val predicate: (CatalogObject) -> Boolean,
) {
    GALAXIES_ALL(FilterGroup.GALAXIES, "All galaxies", { it.otype in galaxyTypes }),
    /**
     * The morphology filters require otype "G", so pairs, groups and clusters never match them
     * even when they carry a morphology code.
     */
    SPIRAL(FilterGroup.GALAXIES, "Spiral", { it.otype == "G" && isSpiralType(it.morphology) }),
    BARRED(FilterGroup.GALAXIES, "Barred", { it.otype == "G" && isBarredType(it.morphology) }),
    ELLIPTICAL(FilterGroup.GALAXIES, "Elliptical", { it.otype == "G" && isEllipticalType(it.morphology) }),
    LENTICULAR(FilterGroup.GALAXIES, "Lenticular", { it.otype == "G" && isLenticularType(it.morphology) }),
    IRREGULAR(FilterGroup.GALAXIES, "Irregular", { it.otype == "G" && isIrregularType(it.morphology) }),
    /**
     * A missing or unusable axis gives a null ratio, and `== true` turns that into no match. For
     * example, 1.0 / 5.0 = 0.2 is edge-on.
     */
    EDGE_ON(FilterGroup.GALAXIES, "Edge-on", { it.otype == "G" && axisRatio(it)?.let { r -> r < EDGE_ON_MAX_RATIO } == true }),
    FACE_ON(FilterGroup.GALAXIES, "Face-on", { it.otype == "G" && axisRatio(it)?.let { r -> r > FACE_ON_MIN_RATIO } == true }),
    PAIRS(FilterGroup.GALAXIES, "Pairs", { it.otype == "GPair" }),
    TRIPLETS(FilterGroup.GALAXIES, "Triplets", { it.otype == "GTrpl" }),
    GROUPS(FilterGroup.GALAXIES, "Groups", { it.otype == "GGroup" }),
    GALAXY_CLUSTERS(FilterGroup.GALAXIES, "Clusters", { it.otype == "GClus" }),
    /**
     * Limited to galaxy types, so an Arp or VV name on a non-galaxy entry is not counted.
     */
    PECULIAR(FilterGroup.GALAXIES, "Peculiar (Arp/VV)", { it.otype in galaxyTypes && isArpVvPeculiar(it) }),

    NEBULAE_ALL(FilterGroup.NEBULAE, "All nebulae", { it.otype in nebulaTypes }),
    EMISSION(FilterGroup.NEBULAE, "HII / emission", { it.otype == "HII" || it.otype == "EmN" }),
    REFLECTION(FilterGroup.NEBULAE, "Reflection", { it.otype == "RfN" }),
    DARK(FilterGroup.NEBULAE, "Dark", { it.otype == "DrkN" }),
    SUPERNOVA_REMNANTS(FilterGroup.NEBULAE, "Supernova remnants", { it.otype == "SNR" }),
    PLANETARY(FilterGroup.NEBULAE, "Planetary", { it.otype == "PN" }),

    OPEN_CLUSTERS(FilterGroup.STARS, "Open clusters", { it.otype == "OCl" }),
    GLOBULARS(FilterGroup.STARS, "Globulars", { it.otype == "GCl" }),
    CLUSTER_WITH_NEBULA(FilterGroup.STARS, "Cluster + nebula", { it.otype == "Cl+N" }),
    ASTERISMS(FilterGroup.STARS, "Asterisms / star clouds", { it.otype == "*Ass" }),
    ;

    /** True when [obj] is shown under this filter. */
    fun matches(obj: CatalogObject): Boolean = predicate(obj)

    enum class FilterGroup(val label: String) { GALAXIES("Galaxies"), NEBULAE("Nebulae"), STARS("Stars") }

    companion object {
        /** Edge-on: minor/major axis ratio below this. */
        const val EDGE_ON_MAX_RATIO = 0.25

        /** Face-on: minor/major axis ratio above this. */
        const val FACE_ON_MIN_RATIO = 0.8

        /**
         * GALAXIES_ALL therefore includes pairs, triplets, groups and clusters, not only single
         * "G" objects.
         */
        val galaxyTypes: Set<String> = setOf("G", "GPair", "GTrpl", "GGroup", "GClus")
        /**
         * "Neb" has no filter of its own and is reached only through NEBULAE_ALL.
         */
        val nebulaTypes: Set<String> = setOf("HII", "EmN", "RfN", "DrkN", "SNR", "PN", "Neb")

        /** Filters that cannot work on the catalog data. */
        const val UNSUPPORTED_NOTE: String =
            "Not in the catalogs: flocculent / grand design, rings, polar rings, shells, " +
            "tidal streams, chains, Wolf-Rayet, YSO, planetary-nebula morphology."

        /** True when [obj] matches ANY of [filters] (union); an empty set matches everything. */
        fun matchesAny(filters: Set<CatalogFilter>, obj: CatalogObject): Boolean {
            // No active filter means nothing is hidden.
            if (filters.isEmpty()) return true
            return filters.any { it.matches(obj) }
        }

        /** Minor/major axis ratio, or null when the object has no usable axes. */
        private fun axisRatio(obj: CatalogObject): Double? {
            val major = obj.majorAxisArcmin ?: return null
            val minor = obj.minorAxisArcmin ?: return null
            // Zero or negative axes are treated as unknown, which also avoids dividing by zero.
            if (major <= 0.0 || minor <= 0.0) return null
            // A minor axis larger than the major is capped, so 6 / 5 gives 1.0 and counts as
            // face-on.
            return (minor / major).coerceAtMost(1.0)
        }

        /** Designation or any name marks the object as an Arp or Vorontsov-Velyaminov peculiar. */
        private fun isArpVvPeculiar(obj: CatalogObject): Boolean =
            (listOf(obj.designation) + obj.identifiers).any {
                // The trailing space is required, so "ARP 273" matches but "Arp273" does not.
                val name = it.trim().lowercase()
                name.startsWith("arp ") || name.startsWith("vv ")
            }

        // Hubble-family helpers over the catalog-normalized morphology codes ("SB(s)c", "S0-a", ...).
        private fun String?.trimToNull(): String? = this?.trim()?.ifEmpty { null }

        /** Lenticulars are NOT spirals, even though their codes start with "S". */
        fun isLenticularType(morphology: String?): Boolean {
            val m = morphology.trimToNull() ?: return false
            // "E-S0" and "E/S0" start with "E" and "S0-a" starts with "S", so the other helpers
            // exclude these through this check.
            return m.startsWith("S0") || m.startsWith("SB0") || m.startsWith("SAB0") ||
                m.startsWith("SA0") || m.startsWith("E-S0") || m.startsWith("E/S0")
        }

        fun isEllipticalType(morphology: String?): Boolean {
            val m = morphology.trimToNull() ?: return false
            // "E3" is elliptical, while "E-S0" is not.
            return m.startsWith("E") && !isLenticularType(morphology)
        }

        fun isSpiralType(morphology: String?): Boolean {
            val m = morphology.trimToNull() ?: return false
            // Barred spirals also pass, so SPIRAL and BARRED overlap. "S0-a" and "SB0" are
            // excluded.
            return m.startsWith("S") && !isLenticularType(morphology)
        }

        fun isBarredType(morphology: String?): Boolean {
            val m = morphology.trimToNull() ?: return false
            // "SAB" counts as barred; plain "SA" does not.
            return (m.startsWith("SB") || m.startsWith("SAB")) && !isLenticularType(morphology)
        }

        /**
         * Matches codes such as "IB(s)m" and "Im".
         */
        fun isIrregularType(morphology: String?): Boolean =
            morphology.trimToNull()?.startsWith("I") == true
    }
}
