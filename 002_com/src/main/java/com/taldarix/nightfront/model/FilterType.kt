package com.taldarix.nightfront.model

import kotlinx.serialization.Serializable

/**
 * Serializes as the bare name string, not an object, because this value class wraps one property.
 */
@Serializable
@JvmInline
value class FilterType(val name: String) {

    companion object {
        val lFilter = FilterType("L")
        private val rFilter = FilterType("R")
        private val gFilter = FilterType("G")
        private val bFilter = FilterType("B")
        val haFilter = FilterType("Ha")
        private val oiiiFilter = FilterType("OIII")
        private val siiFilter = FilterType("SII")
    }
}
