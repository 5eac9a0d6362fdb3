package com.taldarix.nightfront.model

/**
 * A deep-sky target: [catalog] and [id] identify it in its catalog, [raDeg]
 * and [decDeg] give its position in degrees, [type] is its object type, and
 * [magnitude], [sizeArcmin], [simbadMainId], [vMag] and [bMag] carry what is
 * known of it.
 */
public data class DeepSkyObject(
    public val catalog: String,
    public val id: Int,
    public val name: String,
    public val raDeg: Double,
    public val decDeg: Double,
    public val type: String,
    public val magnitude: Double?,
    public val sizeArcmin: Double?,
    public val simbadMainId: String? = null,
    public val vMag: Double? = null,
    public val bMag: Double? = null
) {
    /** [name], or `"<catalog> <id>"` when the name is blank. */
    public fun displayName(): String =
        if (name.isNotBlank()) name else "$catalog $id"
}
