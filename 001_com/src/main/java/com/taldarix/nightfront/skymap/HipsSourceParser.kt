package com.taldarix.nightfront.skymap

/**
 * Parsers for HiPS sources — `hips.properties` keyword files and
 * multi-block property files — turning property maps into [HipsSurvey] values.
 *
 * The parsing handles:
 *   - Comment lines and blank lines
 *   - `key = value` separated by `=` (with arbitrary whitespace)
 *   - Multi-entry blocks separated by blank lines
 *
 * Parsing is intentionally forgiving: a property block missing
 * `hips_service_url` is returned as-is; the caller decides what to do
 * with it.
 */
object HipsSourceParser {

    /**
     * Parse a `hips.properties` keyword=value file into blocks separated
     * by blank lines. Lines starting with `#` are comments. Whitespace
     * around `=` is stripped. Multiple values for a key are kept in order.
     */
    fun parseProperties(raw: String): List<HipsProperties> {
        val blocks = mutableListOf<HipsProperties>()
        var current: MutableMap<String, MutableList<String>> = mutableMapOf()
        // Strip a leading byte-order mark so the first key is not read with an invisible prefix.
        raw.removePrefix("\uFEFF").lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            // A blank line closes the current block; runs of blank lines add no empty blocks
            // because flushSection skips empty maps.
            if (line.isEmpty()) {
                current = flushSection(current, blocks)
                return@forEach
            }
            if (line.startsWith("#")) return@forEach
            val eq = line.indexOf('=')
            // Lines with no '=' or starting with '=' are skipped. Only the first '=' splits, so
            // values may contain '='.
            if (eq <= 0) return@forEach
            val key = line.substring(0, eq).trim()
            val value = line.substring(eq + 1).trim()
            if (key.isEmpty()) return@forEach
            current.getOrPut(key) { mutableListOf() }.add(value)
        }
        // Flush the last block, which has no trailing blank line after it.
        flushSection(current, blocks)
        return blocks
    }

    /**
     * Merge the parsed blocks into a single [HipsProperties] — values for
     * the same key accumulate across blocks in document order.
     */
    fun parseMerged(raw: String): HipsProperties {
        val merged: MutableMap<String, MutableList<String>> = mutableMapOf()
        for (block in parseProperties(raw)) {
            for ((k, vs) in block.properties) {
                merged.getOrPut(k) { mutableListOf() }.addAll(vs)
            }
        }
        return HipsProperties(merged)
    }

    /**
     * Convert a [HipsProperties] block into a normalized [HipsSurvey].
     * Returns null when `hips_order` is missing or not an integer.
     *
     * Caller passes [origin] so the resulting survey carries the right
     * provenance — `url` for a survey reached by URL, `folder` for local
     * content.
     */
    fun buildSource(
        props: HipsProperties,
        origin: String,
        baseUrlOrigin: String,
    ): HipsSurvey? {
        // A non-integer order such as "11.0" yields null, just like a missing key.
        val maxOrder = props.getFirstValue("hips_order")?.toIntOrNull() ?: return null
        val id = if (origin == "folder") "folder:$baseUrlOrigin" else props.identifier?.takeIf { it.isNotBlank() } ?: when (origin) {
            "url" -> "url:${baseUrlOrigin.trimEnd('/')}"
            else -> baseUrlOrigin
        }
        val title = props.getFirstValue("obs_title")?.takeIf { it.isNotBlank() }
            ?: props.getFirstValue("obs_collection")?.takeIf { it.isNotBlank() }
            ?: id
        val attribution = props.getFirstValue("obs_copyright")?.takeIf { it.isNotBlank() }
            ?: props.getFirstValue("hips_copyright")?.takeIf { it.isNotBlank() }
        // These fields are joined only to search for markers, e.g. "CC BY-NC 4.0" matches "-NC".
        val licenseText = listOfNotNull(
            attribution,
            props.getFirstValue("hips_license"),
            props.getFirstValue("obs_copyright_url"),
        ).joinToString(" ")

        // URL sources: the given base URL joins the advertised service URLs,
        // with https ones ordered first. Folder sources have no service URLs;
        // other sources pass their advertised service URLs through untouched.
        val serviceUrls = when (origin) {
            "folder" -> emptyList()
            "url" ->
                (listOf(baseUrlOrigin.trim().trimEnd('/')) + props.serviceUrls)
                    .distinct()
                    .sortedBy { if (it.startsWith("https://", ignoreCase = true)) 0 else 1 }
            else -> props.serviceUrls
        }
        // The stable sortedBy keeps the given base URL ahead of advertised URLs of the same
        // scheme.
        return HipsSurvey(
            id = id,
            title = title,
            kind = origin,
            serviceUrls = serviceUrls,
            folder = if (origin == "folder") baseUrlOrigin else null,
            frame = (props.getFirstValue("hips_frame") ?: "equatorial").trim().lowercase(),
            minOrder = props.getFirstValue("hips_order_min")?.toIntOrNull() ?: 0,
            maxOrder = maxOrder,
            tileWidth = props.getFirstValue("hips_tile_width")?.toIntOrNull() ?: 512,
            format = props.tileFormats,
            skyFraction = props.getFirstValue("moc_sky_fraction")?.toDoubleOrNull()
                ?.takeIf { it.isFinite() },
            credit = if (attribution != null) "$title: $attribution" else title,
            acknowledgment = props.getFirstValue("obs_ack")?.takeIf { it.isNotBlank() },
            nc = NON_COMMERCIAL_MARKERS.any { m ->
                licenseText.contains(m, ignoreCase = true)
            },
            group = "added",
        )
    }

    /**
     * Returns a fresh map so a block already added is never mutated by later lines.
     */
    private fun flushSection(
        current: MutableMap<String, MutableList<String>>,
        blocks: MutableList<HipsProperties>,
    ): MutableMap<String, MutableList<String>> {
        if (current.isNotEmpty()) blocks.add(HipsProperties(current))
        return mutableMapOf()
    }

    /**
     * Matched as case-insensitive substrings anywhere in licenseText.
     */
    private val NON_COMMERCIAL_MARKERS = listOf(
        "-NC", "BY-NC", "noncommercial", "non-commercial", "non commercial",
    )
}
