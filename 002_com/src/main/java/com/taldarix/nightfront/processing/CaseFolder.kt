package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Normalizes a string for comparison so that names differing only in case agree on
 * case-insensitive filesystems.
 */
internal object CaseFolder {
    /** Whether the default filesystem treats paths differing only in case as equal. */
    private val CASE_INSENSITIVE: Boolean = Path.of("a") == Path.of("A")

    /** Lowercases [value] on case-insensitive filesystems, returns it unchanged otherwise. */
    fun normalize(value: String): String = if (CASE_INSENSITIVE) value.lowercase() else value
}
