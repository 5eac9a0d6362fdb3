/*
 * Serializable point with a required id; either coordinate may be null.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

@Serializable
data class LocatedPoint(
    val id: String,
    val x: Double? = null,
    val y: Double? = null,
)
