package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogFilter
import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.discovery.DetectabilityModel
import com.taldarix.nightfront.discovery.ObjectNameMatcher

/**
 * Decides which catalog objects a map layer shows. Objects are filtered by
 * object type, by catalog, by brightness and by size.
 */
data class CatalogLayerFilter(
    val types: Set<CatalogFilter> = emptySet(),
    val catalogs: Set<String> = emptySet(),
    /**
     * Object filters. A null or off value means the filter never restricts.
     */
    val maxMagnitude: Double? = null,
    val maxSurfaceBrightness: Double? = null,
    val sizeFilter: Boolean = false,
    val sizeRule: SizeFilter = SizeFilter(),
    /** When on, objects without a known positive, finite size are hidden. */
    val hideUnknownSize: Boolean = false,
) {
    /**
     * [surfaceBrightnessOf] gives an object's surface brightness. A null
     * result makes no decision: the object stays included.
     */
    fun isIncluded(
        catalogObject: CatalogObject,
        fit: CatalogFitResult?,
        surfaceBrightnessOf: (CatalogObject) -> Double?,
    ): Boolean {
        if (!CatalogFilter.matchesAny(types, catalogObject)) return false
        if (!ObjectNameMatcher.matchesAny(catalogs, catalogObject)) {
            return false
        }

        if (maxMagnitude != null) {
            val magnitude = catalogObject.magnitude
            // An object with no magnitude passes this filter, and so does one exactly at the
            // limit; only a strictly larger magnitude excludes it.
            if (magnitude != null && magnitude > maxMagnitude) return false
        }
        if (maxSurfaceBrightness != null) {
            val surfaceBrightness = surfaceBrightnessOf(catalogObject)
            if (surfaceBrightness != null &&
                surfaceBrightness > maxSurfaceBrightness
            ) {
                return false
            }
        }

        // Zero, negative, NaN or infinite axes all count as unknown size.
        val knownMajorAxis = catalogObject.majorAxisArcmin?.takeIf {
            it.isFinite() && it > 0.0
        }
        // This check applies even when sizeFilter is off.
        if (knownMajorAxis == null && hideUnknownSize) return false

        // The size rule acts only through the fit. With no fit, or a tint other than TooSmall or
        // TooLarge, the object stays included.
        if (
            sizeFilter &&
            fit != null &&
            (
                fit.tint == LoadOutcome.TooSmall ||
                    fit.tint == LoadOutcome.TooLarge
            )
        ) {
            return false
        }

        return true
    }

    /**
     * The magnitude derived for an object, and whether its source is
     * [DetectabilityModel.MeasureSource.DERIVED].
     */
    companion object SizeRules {
        /**
         * Each call runs deriveMeasures afresh, so asking for both the magnitude and isDerived
         * derives the object twice.
         */
        fun magnitude(catalogObject: CatalogObject): Double? =
            DetectabilityModel.detectability(
                catalogObject,
                null,
                false,
            ).value

        fun isDerived(catalogObject: CatalogObject): Boolean =
            DetectabilityModel.detectability(
                catalogObject,
                null,
                false,
            ).source == DetectabilityModel.MeasureSource.DERIVED
    }
}
