package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * State that accumulates across the [PiStackStep] chain: frame lists, reference frames,
 * and per-frame maps written at their respective stages.
 */
data class PiStackContext(
    val frames: List<Path> = emptyList(),
    val rejectedByCriteria: Map<Path, List<CriterionBreach>> = emptyMap(),
    val referenceLight: Path? = null,
    val debayeredByInput: Map<Path, Path> = emptyMap(),
    val registered: List<Path> = emptyList(),
    val registeredByInput: Map<Path, Path> = emptyMap(),
    val registeredReference: Path? = null,
    val registrationReasons: Map<Path, String> = emptyMap(),
    val normalizationErrors: Map<String, String> = emptyMap(),
    val framesByFilter: Map<String, List<Path>> = emptyMap(),
    val measurements: Map<Path, FrameMeasurement> = emptyMap(),
    val normalizationReferences: Map<String, Path> = emptyMap(),
    val normalizationData: Map<Path, Path> = emptyMap(),
    val drizzleData: Map<Path, Path> = emptyMap(),
    val masters: Map<String, Path> = emptyMap(),
    val integratedFrameCounts: Map<String, Int> = emptyMap(),
    val rejectionMaps: Map<String, Path> = emptyMap(),
    val drizzleMasters: Map<String, Path> = emptyMap(),
    val integrationSkips: Map<String, String> = emptyMap(),
)
