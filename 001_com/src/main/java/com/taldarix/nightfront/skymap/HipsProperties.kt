package com.taldarix.nightfront.skymap

/**
 * Parsed view of a HiPS keyword file (the `hips.properties` block format).
 *
 * The wrapper preserves multi-value keys but most consumers care about a
 * single value; use [getFirstValue] for those. The raw map is exposed as
 * [properties].
 *
 * Construction paths:
 *   - [HipsSourceParser.parseProperties] — hand a `hips.properties` text body in.
 *   - [fromSingleValues] — from a map that already holds one value per key.
 */
class HipsProperties(val properties: Map<String, List<String>>) {

    /** First value for the key, or null if absent. */
    fun getFirstValue(key: String): String? = properties[key]?.firstOrNull()

    /** Each key mapped to its first value. */
    fun asSingleValueMap(): Map<String, String> =
        properties.mapValues { it.value.first() }

    val identifier: String?
        get() = getFirstValue("ID")
            ?: getFirstValue("creator_did")?.removePrefix("ivo://")

    /**
     * Service URLs for the survey, ordered by suffix (lowest first; the bare
     * `hips_service_url` is treated as suffix 0; non-positive suffixes are
     * ignored). Only http:// and https:// URLs are kept, without duplicates.
     * https is an ordering tiebreak, not a source filter: plaintext http://
     * candidates are kept and pushed after any https ones.
     */
    val serviceUrls: List<String>
        get() = properties.entries
            .mapNotNull { (k, vs) ->
                val suffix = when {
                    // The bare key sorts ahead of every numbered one.
                    k == "hips_service_url" -> 0
                    // Non-numeric or non-positive suffixes such as "_0" or "_x" drop the entry.
                    k.startsWith("hips_service_url_") ->
                        k.removePrefix("hips_service_url_").toIntOrNull()
                            ?.takeIf { it > 0 }
                    else -> null
                } ?: return@mapNotNull null
                val url = vs.firstOrNull()?.trim()?.trimEnd('/') ?: return@mapNotNull null
                suffix to url
            }
            .sortedBy { it.first }
            .map { it.second }
            .filter {
                // The scheme filter runs after the suffix sort, and the final stable sort keeps
                // suffix order within each scheme.
                it.startsWith("https://", ignoreCase = true) ||
                    it.startsWith("http://", ignoreCase = true)
            }
            .distinct()
            .sortedBy { if (it.startsWith("https://", ignoreCase = true)) 0 else 1 }

    /** Preferred tile format: "jpg", else "png", else null. A missing key counts as jpeg. */
    val tileFormats: String?
        get() {
            // Splits on commas or whitespace, so "png jpeg" still prefers jpg.
            val tokens = getFirstValue("hips_tile_format")?.lowercase()
                ?.split(Regex("[\\s,]+"))?.toSet() ?: setOf("jpeg")
            return when {
                "jpeg" in tokens || "jpg" in tokens -> "jpg"
                "png" in tokens -> "png"
                else -> null
            }
        }

    companion object {
        /**
         * Each value is wrapped as a one-element list, so getFirstValue returns it unchanged.
         */
        fun fromSingleValues(values: Map<String, String>): HipsProperties =
            HipsProperties(values.mapValues { listOf(it.value) })
    }
}
