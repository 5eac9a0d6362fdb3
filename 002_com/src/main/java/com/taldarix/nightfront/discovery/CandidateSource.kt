package com.taldarix.nightfront.discovery

/**
 * Catalog queries over an RA/Dec box or around a position.
 *
 * - [findRecords]  — catalog stars in the box.
 * - [findBest]     — the cone result for the box.
 * - [findNearby]   — known variables within a radius of a position.
 */
interface CandidateSource {
    /**
     * No default body; every implementation must answer the box query itself.
     */
    suspend fun findRecords(
        raMinDeg: Double,
        raMaxDeg: Double,
        decMinDeg: Double,
        decMaxDeg: Double,
    ): List<CatalogStar>

    /**
     * Per-facility catalog attempts for the box; none by default.
     */
    suspend fun findAll(
        raMinDeg: Double,
        raMaxDeg: Double,
        decMinDeg: Double,
        decMaxDeg: Double,
    ): List<LocalCatalogAttempt> = emptyList()

    suspend fun findBest(
        raMinDeg: Double,
        raMaxDeg: Double,
        decMinDeg: Double,
        decMaxDeg: Double,
    ): SimbadCone

    /**
     * Searches a radius around a position in degrees instead of a box.
     */
    suspend fun findNearby(
        raDeg: Double,
        decDeg: Double,
        radiusDeg: Double,
    ): List<KnownVariable>
}
