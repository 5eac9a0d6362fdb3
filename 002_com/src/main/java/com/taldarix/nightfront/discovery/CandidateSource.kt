package com.taldarix.nightfront.discovery

/**
 * Catalog queries around a position, in degrees, down to a V magnitude.
 *
 * - [findRecords]  — catalog stars in the cone.
 * - [findBest]     — stars and variables of the cone from one service.
 * - [findNearby]   — known variables within a radius of a position.
 */
interface CandidateSource {
    /**
     * No default body; every implementation must answer the cone query itself.
     */
    suspend fun findRecords(
        raDeg: Double,
        decDeg: Double,
        radiusDeg: Double,
        maxVmag: Double,
    ): List<CatalogStar>

    /**
     * Per-facility catalog attempts for the cone; none by default.
     */
    suspend fun findAll(
        raDeg: Double,
        decDeg: Double,
        radiusDeg: Double,
        maxVmag: Double,
    ): List<LocalCatalogAttempt> = emptyList()

    suspend fun findBest(
        raDeg: Double,
        decDeg: Double,
        radiusDeg: Double,
        maxVmag: Double,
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
