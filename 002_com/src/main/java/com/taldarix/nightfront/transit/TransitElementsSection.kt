package com.taldarix.nightfront.transit

import kotlinx.serialization.Serializable

/**
 * One source's worth of orbital elements inside [TransitElementsFile].
 *
 *  - [source] — identifier of the source these elements came from.
 *  - [fetchedAtUtc] — when this section was fetched.
 *  - [planets] — the elements themselves.
 *  - [skipped] — skipped entries, keyed by name.
 */
@Serializable
data class TransitElementsSection(
    val source: String,
    val fetchedAtUtc: String,
    val planets: List<PlanetElements>,
    val skipped: Map<String, Int> = emptyMap(),
)
