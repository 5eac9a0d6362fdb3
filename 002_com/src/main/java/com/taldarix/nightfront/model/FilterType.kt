package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

/**
 * Serializes as the bare name string, not an object, because this value class wraps one property.
 */
@Serializable
@JvmInline
value class FilterType(val name: String) {

    /** The name as it is written to files and shown. */
    val wire: String get() = name

    companion object {
        /** The filter a new exposure line starts with. */
        val DEFAULT: FilterType get() = lFilter

        /** Whether [a] and [b] name the same filter: names compare trimmed and case-blind. */
        fun matches(a: FilterType, b: FilterType): Boolean = a.name.trim().equals(b.name.trim(), ignoreCase = true)

        /** The known filter that [text] names, case-blind; otherwise a filter of the trimmed text. */
        fun fromName(text: String): FilterType =
            listOf(lFilter, rFilter, gFilter, bFilter, haFilter, oiiiFilter, siiFilter)
                .firstOrNull { matches(it, FilterType(text)) } ?: FilterType(text.trim())

        val lFilter = FilterType("L")
        private val rFilter = FilterType("R")
        private val gFilter = FilterType("G")
        private val bFilter = FilterType("B")
        val haFilter = FilterType("Ha")
        private val oiiiFilter = FilterType("OIII")
        private val siiFilter = FilterType("SII")
    }
}
