package com.taldarix.nightfront.transit

import kotlinx.serialization.Serializable

/**
 * Transit orbital elements, grouped into one [TransitElementsSection] per source.
 */
@Serializable
data class TransitElementsFile(
    val formatVersion: Int = 1,
    val sections: List<TransitElementsSection> = emptyList(),
) {
    /** Find the first section whose source equals [source], or null. */
    fun findSection(source: String): TransitElementsSection? =
        sections.firstOrNull { it.source == source }
}
