package com.taldarix.nightfront.remote

/**
 * A schema mismatch: the names that are missing and the names that are
 * not understood.
 */
data class SchemaMismatch(
    val missing: List<String>,
    val unknown: List<String>,
) {
    /** True when nothing is missing and nothing is not understood. */
    fun isEmpty(): Boolean = missing.isEmpty() && unknown.isEmpty()

    /** Single line: the offender names alone, no prose. */
    fun describe(): String {
        // With missing [a, b] and unknown [c] this gives "missing: a, b; not understood: c"; when
        // both are empty it is the empty string.
        val parts = buildList {
            if (missing.isNotEmpty()) add("missing: ${missing.joinToString()}")
            if (unknown.isNotEmpty()) add("not understood: ${unknown.joinToString()}")
        }
        return parts.joinToString("; ")
    }
}
