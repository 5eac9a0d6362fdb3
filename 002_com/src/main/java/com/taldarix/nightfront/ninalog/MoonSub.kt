package com.taldarix.nightfront.ninalog

/** A sub with its moon geometry, efficiency, exclusion and model x-value. */
data class MoonSub(
    val sub: PlacedSubframe,
    val geometry: MoonGeometry,
    /** null when the sub has no efficiency. */
    val efficiency: Double?,
    val excluded: NightHazard?,
    val modelX: Double,
) {
    /** Has an efficiency, is not excluded, and the moon is up. */
    val usable: Boolean get() = efficiency != null && excluded == null && geometry.isMoonUp

    /** Usable and well lit. */
    val strong: Boolean get() = usable && geometry.illumination > 0.5
}
