package com.taldarix.nightfront.discovery

import kotlinx.serialization.Serializable

/** Serialized small-body file: a format version and its sections. */
@Serializable
data class SmallBodyFile(
    val formatVersion: Int = 1,
    val sections: List<SmallBodySection> = emptyList(),
) {
    /** First section with [kind], or null if the file lacks it. */
    fun findSection(kind: String): SmallBodySection? =
        sections.firstOrNull { it.kind == kind }
}
