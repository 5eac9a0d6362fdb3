/*
 * Builds planner-side model objects from the session config: the target settings request, the
 * transit dark set, the filter definitions with their resolution, and a comparison orbit for each
 * reservation. buildRequest combines buildDarkSetFromSession and buildComparisons with the
 * session's transit fields and camera limits. buildComparisons finds each reservation's target by
 * id, selects its transit, keeps the comparison stars with valid positions and drops non-finite
 * host values. None of these functions hold state of their own.
 */
package com.taldarix.nightfront.app

import com.taldarix.nightfront.astro.CatalogEntry.Bounds
import com.taldarix.nightfront.export.ComparisonStar
import com.taldarix.nightfront.export.ShiftedOrbit
import com.taldarix.nightfront.export.TargetSettings
import com.taldarix.nightfront.model.CameraControls
import com.taldarix.nightfront.model.FilterDefinition
import com.taldarix.nightfront.model.FilterResolver
import com.taldarix.nightfront.model.TransitDarkSet

/** Build the [TargetSettings] for the session config. */
fun buildRequest(config: SessionConfig): TargetSettings = TargetSettings(
    target = buildDarkSetFromSession(config),
    fraction = config.transitPeakCeilingFraction,
    filterName = config.transitExposureFinder,
    filterPlans = buildComparisons(config),
    count = config.transitMaxExposureSec,
    darkSetId = config.transitBinning,
    rigSettings = CameraControls.fromTokens(config.cameraLacks),
)

/**
 * Null when the session has no transit dark set, because buildDarkSet passes null through.
 */
fun buildDarkSetFromSession(config: SessionConfig): TransitDarkSet? = buildDarkSet(config.transitDarkSet)


/**
 * Absent exposure, toType and none lists become empty collections, and the readout mode name is
 * trimmed, with a blank result turned into null; for example, "  " gives null and " Fast " gives
 * "Fast".
 */
fun buildDarkSet(config: TransitDarkSetConfig?): TransitDarkSet? {
    return config?.let { darkSet ->
        TransitDarkSet(
            gain = darkSet.gain,
            offset = darkSet.offset,
            readoutMode = darkSet.readoutMode,
            temperatureC = darkSet.temperatureC,
            exposures = darkSet.exposures ?: emptyList(),
            readoutModeName = darkSet.readoutModeName?.trim()?.takeIf { it.isNotEmpty() },
            toType = darkSet.toType?.toSet() ?: emptySet(),
            none = darkSet.none?.toSet() ?: emptySet(),
            binning = darkSet.binning,
        )
    }
}

/**
 * Keeps the order of the config's filter definitions, including any duplicates.
 */
fun buildFilters(config: SessionConfig): List<FilterDefinition> =
    config.filterDefinitions.map { filter -> FilterDefinition(filter.name, filter.role, filter.colorHex) }

/** Build the filter set the planner and renderer read. */
fun buildFilterSet(config: SessionConfig): FilterResolver.Resolution =
    FilterResolver.resolve(buildFilters(config))

/** One [ShiftedOrbit] per reservation id whose reservation resolves to a transit. */
fun buildComparisons(config: SessionConfig): Map<String, ShiftedOrbit> {
    // Null when the session has no optics or their model conversion yields null; selectTransit
    // then receives null bounds.
    val bounds = config.optics?.toModel()?.let { Bounds.ExposureScaleFactory.create(it) }
    // Reservations without an id, or with no selected transit, are skipped; toMap keeps the last
    // entry for a repeated id.
    return config.reservations.orEmpty().mapNotNull { reservation ->
        val id = reservation.id ?: return@mapNotNull null
        // Without a targetId, or with one that matches no target, selectTransit gets null
        // coordinates; find takes the first match.
        val target =
            if (reservation.targetId != null) config.targets.find { it.targetId == reservation.targetId }
            else null
        val transit =
            TransitChecks.selectTransit(reservation, target?.raDeg, target?.decDeg, bounds)
                ?: return@mapNotNull null
        // Stars failing isPositionValid are dropped; a missing or blank designation becomes
        // "comparison".
        val stars = transit.stars.orEmpty()
            .filter { it.isPositionValid }
            .map {
                // adapt to ComparisonStar
                ComparisonStar(
                    name = it.designation?.takeIf { name -> name.isNotBlank() } ?: "comparison",
                    raDeg = it.raDeg!!,
                    decDeg = it.decDeg!!,
                    vMag = it.vMag!!,
                )
            }

        // Host coordinates are kept only when both are present and finite.
        val hostRa = transit.hostRaDeg
        val hostDec = transit.hostDecDeg
        // If either host coordinate is null, NaN or infinite, both become null; for example, ra
        // 10.5 with dec NaN gives null for both.
        val hostPositionFinite = hostRa?.isFinite() == true && hostDec?.isFinite() == true
        val raDeg = hostRa?.let { value -> if (hostPositionFinite) value else null }
        val decDeg = hostDec?.let { value -> if (hostPositionFinite) value else null }
        // The magnitude is checked on its own, so it is kept even when the position is dropped.
        val vMag = transit.hostVMag?.let { value -> if (value.isFinite()) value else null }
        id to ShiftedOrbit(raDeg, decDeg, vMag, stars, transit.toProperMotion())
    }.toMap()
}
