/*
 * Holds three nullable strings, compared by value and serializable with kotlinx.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

@Serializable
data class StackUnit(
    val target: String?,
    val binning: String?,
    val filterKey: String?,
)
