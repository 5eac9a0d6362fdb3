package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.TargetCategory
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * Identifies via simbadId | name | catalog+id.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TargetConfig(
    val name: String? = null,
    val simbadId: String? = null,
    val raDeg: Double? = null,
    val decDeg: Double? = null,
    val catalog: String? = null,
    val id: Int? = null,
    /** Optional object-type tag (e.g. "Planetary Nebula"). */
    val objectType: String? = null,
    /** Optional catalog visual magnitude. */
    val magnitude: Double? = null,
    /** Optional angular size in arc-minutes. */
    val sizeArcmin: Double? = null,
    val filters: List<FilterConfig> = emptyList(),
    val templateName: String? = null,
    val minimumImagingTimeMinutes: Int = 60,
    val rotationAngleDeg: Double = 0.0,
    val enabled: Boolean = true,
    val category: TargetCategory = TargetCategory.ACTIVE,
    val completedAtUtc: String? = null,
    val reviewedAtUtc: String? = null,
    /** Mosaic/multi-panel membership: targets sharing a [mosaicId] are panels of one composition. */
    val mosaicId: String? = null,
    /** Panel identity within the mosaic. */
    val panelLabel: String? = null,
    /** Optional human name for the mosaic composition. */
    val mosaicName: String? = null,
    /** Stable internal identity, independent of [name], which is only a display label. */
    val targetId: String? = null,
    /** When the layout flag was dismissed for this target (UTC); only serialized when set. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val layoutFlagDismissedAtUtc: String? = null,
    /** The configured [CountsPose], or null; only serialized when set. */
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val countsPose: CountsPose? = null,
) {
    /** True when the target has coordinates but no simbadId or catalogue identifier. */
    val isCoordinateOnly: Boolean get() = raDeg != null && decDeg != null && simbadId == null && catalog == null

    /**
     * Resolution order is simbadId, then name, then the catalogue prefix upper-cased plus id, so
     * catalog "ngc" with id 7000 gives "NGC 7000". When none of the three is set, reading this
     * throws IllegalStateException. It is recomputed on every read and not checked at
     * construction, so such a config still builds and deserializes, and fails only where this is
     * first used.
     */
    val displayName: String
        get() = simbadId
            ?: name
            ?: catalog?.let { c -> if (c.uppercase() == "M") "M $id" else "${c.uppercase()} $id" }
            ?: error("TargetConfig requires 'simbadId', 'name', or 'catalog'+'id'")
}
