package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.model.DeepSkyObject
import kotlinx.serialization.Serializable

/** One catalog object record. [catalog] is the record's source catalog.
 *
 *  Angles are in degrees. */
@Serializable
data class CatalogObject(
    val catalog: String,
    val designation: String,
    val commonName: String? = null,
    val raDeg: Double,
    val decDeg: Double,
    val otype: String,
    val vMag: Double? = null,
    val bMag: Double? = null,
    val majorAxisArcmin: Double? = null,
    val minorAxisArcmin: Double? = null,
    val positionAngleDeg: Double? = null,
    val surfaceBrightness: Double? = null,
    val identifiers: List<String> = emptyList(),
    val morphology: String? = null,
) {
    /** Best available magnitude for ranking: visual if present, else B. */
    val magnitude: Double? get() = vMag ?: bMag

    /** Display name: common name when present and not blank, else designation. */
    val displayName: String get() = commonName?.takeIf { it.isNotBlank() } ?: designation

    /** Convert to the app's [DeepSkyObject] model.
     *
     *  - `id` is 0, since these records are keyed by [designation];
     *  - `catalog` is the record's source catalog label;
     *  - [DeepSkyObject.vMag] / [DeepSkyObject.bMag] pass through unmodified.
     *  `sizeArcmin` is null. */
    fun toModel(): DeepSkyObject =
        DeepSkyObject(
            catalog = catalog,
            id = 0,
            name = displayName,
            raDeg = raDeg,
            decDeg = decDeg,
            type = otype,
            magnitude = magnitude,
            sizeArcmin = null,
            vMag = vMag,
            bMag = bMag,
        )
}
