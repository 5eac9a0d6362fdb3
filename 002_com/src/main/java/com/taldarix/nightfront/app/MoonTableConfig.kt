package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

/**
 * Serializable moon table configuration. Every field is optional and defaults to null.
 *
 * @param siteKey               Site key.
 * @param filters               Filter labels.
 * @param kind                  Kind of table, or null.
 * @param efficiencyThreshold   Efficiency threshold, or null.
 * @param targetAltitudeDeg     Target altitude in degrees, or null.
 * @param nights                Number of nights, or null.
 * @param builtAtUtc            Build time, or null.
 * @param agesDays              Ages in days, or null.
 * @param moonAltBandEdgesDeg   Moon altitude band edges in degrees, or null.
 * @param cells                 Rows of cell values (null where the Moon is avoided), or null.
 */
@Serializable
data class MoonTableConfig(
    val siteKey: String? = null,
    val filters: List<String>? = null,
    val kind: String? = null,
    val efficiencyThreshold: Double? = null,
    val targetAltitudeDeg: Double? = null,
    val nights: Int? = null,
    val builtAtUtc: String? = null,
    val agesDays: List<Double>? = null,
    val moonAltBandEdgesDeg: List<Double>? = null,
    val cells: List<List<Double?>>? = null,
)
