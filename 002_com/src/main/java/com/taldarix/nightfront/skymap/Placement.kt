package com.taldarix.nightfront.skymap

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import kotlinx.serialization.json.JsonElement

/**
 * Placement of a target: its WCS together with solve and snap metadata.
 */
@Serializable
data class Placement(
    val wcs: TanWcs,
    val source: String,
    val solver: String? = null,
    val solverVersion: String? = null,
    val placedAtUtc: String? = null,

    /** Snap metadata; left null when not recorded. */
    val sipDropped: Boolean? = null,
    val pinCount: Int? = null,
    val pinResidualArcsec: Double? = null,
    val snapMethod: String? = null,
    val snapScore: Double? = null,

    /** Not serialized; empty after decoding. */
    @Transient
    val extras: Map<String, JsonElement> = emptyMap(),

    /** Not serialized; empty after decoding. */
    @Transient
    val wcsExtras: Map<String, JsonElement> = emptyMap()
) {
    /**
     * Declared empty so that extension functions can be called as Placement.foo(); the
     * serialization plugin adds serializer() to this same companion.
     */
    companion object
}
