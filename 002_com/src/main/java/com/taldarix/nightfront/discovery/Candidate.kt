package com.taldarix.nightfront.discovery

// A scored candidate.
data class Candidate(
    val obj: CatalogObject,
    val score: Double,
    val framing: FramingResult,
    val detectability: DetectabilityModel.Detectability,
    val availability: Double,
    val expectedClearHours: Double,  // total expected clear-adjusted hours
    val bestAltitudeDeg: Double,
    val companions: List<CatalogObject> = emptyList()
)
