package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Context threaded through the steps of a planned PixInsight stacking run.
 *
 * Each step writes one slice of the execution's state and reads only what it needs.
 */
data class PiStackContext(
    val frames: List<Path> = emptyList(),
    /** Frames the criteria stage rejected, with the measures that rejected them. */
    val rejectedByCriteria: Map<Path, List<CriterionBreach>> = emptyMap(),
    val referenceLight: Path? = null,
    val registered: List<Path> = emptyList(),
    val registeredByInput: Map<Path, Path> = emptyMap(),
    val registeredReference: Path? = null,
    val framesByFilter: Map<String, List<Path>> = emptyMap(),
    /** Frame measurements keyed by frame. */
    val measurements: Map<Path, FrameMeasurement> = emptyMap(),
    /** Normalization references keyed by filter. */
    val normalizationReferences: Map<String, Path> = emptyMap(),
    val normalizationData: Map<Path, Path> = emptyMap(),
    val drizzleData: Map<Path, Path> = emptyMap(),
    val masters: Map<String, Path> = emptyMap(),
    /** Per-filter integration frame counts. */
    val integratedFrameCounts: Map<String, Int> = emptyMap(),
    /** Per-filter rejection maps. */
    val rejectionMaps: Map<String, Path> = emptyMap(),
    val drizzleMasters: Map<String, Path> = emptyMap(),
)
