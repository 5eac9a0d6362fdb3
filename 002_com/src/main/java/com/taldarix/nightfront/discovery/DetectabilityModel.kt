package com.taldarix.nightfront.discovery

import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.pow

/**
 * How far within reach an object is for the optics and filters of a search. An extended object is
 * judged by its surface brightness (from the catalog, else derived from magnitude and size), a
 * point-like one by its magnitude; an object without photometry gets a nominal surface brightness.
 * The measure is shifted by the focal ratio against [NOMINAL_F_RATIO], so an unknown ratio shifts
 * every object alike. Under narrowband or one-shot-colour filters ([restricted]) objects that
 * shine in continuum light (all but emission nebulae) count [RESTRICTED_PENALTY_MAG] fainter.
 */
object DetectabilityModel {
    enum class MeasureKind { MAGNITUDE, SURFACE_BRIGHTNESS }

    enum class MeasureSource { CATALOG, DERIVED, NOMINAL }

    /**
     * [value] is the measure in mag or mag/arcsec² after the focal-ratio and filter shifts;
     * [score] is the reach in 0..1 (0.5 at the limit of its [kind]); [approximate] marks a nominal
     * value where the catalog has no photometry.
     */
    data class Detectability(
        val value: Double,
        val kind: MeasureKind,
        val source: MeasureSource,
        val score: Double,
        val approximate: Boolean,
    ) {
        val isDetectable: Boolean get() = score >= 0.5
    }

    const val NOMINAL_F_RATIO = 5.0
    const val SURFACE_BRIGHTNESS_LIMIT = 24.0
    const val MAGNITUDE_LIMIT = 16.0
    const val NOMINAL_SURFACE_BRIGHTNESS = 23.0
    const val RESTRICTED_PENALTY_MAG = 1.5

    private val emissionTypes = setOf("HII", "EmN", "SNR", "PN", "Cl+N")

    fun detectability(obj: CatalogObject, fRatio: Double?, restricted: Boolean): Detectability {
        val major = obj.majorAxisArcmin?.takeIf { it.isFinite() && it > 0.0 }
        val minor = obj.minorAxisArcmin?.takeIf { it.isFinite() && it > 0.0 } ?: major
        val magnitude = obj.magnitude
        val (measure, kind, source) = when {
            obj.surfaceBrightness != null ->
                Triple(obj.surfaceBrightness, MeasureKind.SURFACE_BRIGHTNESS, MeasureSource.CATALOG)
            magnitude != null && major != null -> {
                // The light spread over the ellipse: area in arcsec² from the axes in arcminutes.
                val areaArcsec2 = PI / 4.0 * (major * 60.0) * (minor!! * 60.0)
                Triple(magnitude + 2.5 * log10(areaArcsec2), MeasureKind.SURFACE_BRIGHTNESS, MeasureSource.DERIVED)
            }
            magnitude != null -> Triple(magnitude, MeasureKind.MAGNITUDE, MeasureSource.CATALOG)
            else -> Triple(NOMINAL_SURFACE_BRIGHTNESS, MeasureKind.SURFACE_BRIGHTNESS, MeasureSource.NOMINAL)
        }
        val ratioShift = fRatio?.takeIf { it > 0.0 }?.let { 5.0 * log10(it / NOMINAL_F_RATIO) } ?: 0.0
        val filterShift = if (restricted && obj.otype !in emissionTypes) RESTRICTED_PENALTY_MAG else 0.0
        val value = measure + ratioShift + filterShift
        val limit = if (kind == MeasureKind.MAGNITUDE) MAGNITUDE_LIMIT else SURFACE_BRIGHTNESS_LIMIT
        val score = 1.0 / (1.0 + 10.0.pow(0.4 * (value - limit)))
        return Detectability(value, kind, source, score, approximate = source == MeasureSource.NOMINAL)
    }
}
