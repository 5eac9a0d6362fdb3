package com.taldarix.nightfront.app

import com.taldarix.nightfront.model.TargetCategory
import kotlinx.serialization.EncodeDefault
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.Serializable

/**
 * The opt-in is required because EncodeDefault is experimental. Fields marked NEVER are left out
 * of the output while they equal their null default.
 */
@OptIn(ExperimentalSerializationApi::class)
@Serializable
data class TargetConfig(
    val name: String? = null,
    val simbadId: String? = null,
    // RA/Dec for coordinate-only targets that have no SIMBAD identifier.
    val raDeg: Double? = null,
    val decDeg: Double? = null,
    val catalog: String? = null,
    val id: Int? = null,
    val objectType: String? = null,
    val magnitude: Double? = null,
    val sizeArcmin: Double? = null,
    val filters: List<FilterConfig> = emptyList(),
    val templateName: String? = null,
    val minimumImagingTimeMinutes: Int = 60,
    val rotationAngleDeg: Double = 0.0,
    val enabled: Boolean = true,
    val category: TargetCategory = TargetCategory.ACTIVE,
    val completedAtUtc: String? = null,
    val reviewedAtUtc: String? = null,
    // Mosaic membership: mosaicId identifies the mosaic, mosaicName is its display name and
    // panelLabel is this panel's label within it.
    val mosaicId: String? = null,
    val panelLabel: String? = null,
    val mosaicName: String? = null,
    val targetId: String? = null,
    // The fields below are only written when they are set.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val layoutFlagDismissedAtUtc: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val countsPose: CountsPose? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val motion: MotionConfig? = null,
    // Target-level imaging-window start/end.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val windowStartUtc: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val windowEndUtc: String? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val tailOffset: TailOffsetConfig? = null,
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val exposureMix: String? = null,
    // Per-night cycle budget in hours. Null = no stored budget.
    @EncodeDefault(EncodeDefault.Mode.NEVER)
    val cycleHoursPerNight: Double? = null,
) {
    /** True for entries that carry RA/Dec but no SIMBAD identifier, catalog or motion. */
    val isCoordinatesOnly: Boolean
        get() = raDeg != null && decDeg != null && simbadId == null && catalog == null && motion == null

    /**
     * Precedence is simbadId, then name, then catalog with id; only null falls through to the next
     * option. The catalog is uppercased and joined to id by a space, so catalog "m" with id 31
     * gives "M 31". Throws IllegalStateException when simbadId, name and catalog are all null.
     */
    fun resolveSimbadId(): String =
        simbadId ?: name
        ?: catalog?.uppercase()?.let { c ->
            if (c == "M") "M $id" else "$c $id"
        }
        ?: error("TargetConfig requires 'simbadId', 'name', or 'catalog'+'id'")
}
