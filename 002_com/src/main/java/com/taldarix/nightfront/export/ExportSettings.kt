package com.taldarix.nightfront.export

/**
 * The moving-object export choices.
 *
 *  - [orbitalsInstalled]: whether the owner's rig has Orbitals.
 *  - [importerBuildsOrbitals]: whether the NINA plugin importing the plan can build an Orbitals
 *    container; when it can't, [noImporterReason] says why.
 *  - [orbitalsEveryTarget]: set by the owner when every imaging target in the intended Orbitals
 *    build is Orbitals-windowed.
 *  - [identities]: per-object Orbitals identities.
 */
data class ExportSettings(
    val orbitalsInstalled: Boolean = false,
    val importerBuildsOrbitals: Boolean = true,
    val noImporterReason: String =
        "the NINA plugin importing this plan did not say it can build an Orbitals container (it needs a newer plugin)",
    val orbitalsEveryTarget: Boolean = false,
    /** Whether the importer offsets Orbitals. */
    val importerOffsetsOrbitals: Boolean = false,
    /** The camera's arcsec-per-pixel, or null when not entered. */
    val pixelScaleArcsecPerPx: Double? = null,
    val identities: Map<String, OrbitalsIdentity> = emptyMap(),
    /** Whether the importer builds a reserved visit, or null when it is not known. */
    val importerBuildsReservedVisit: Boolean? = null
) {
    companion object {
        /** The version of this type's stored form, as a flag bit. */
        const val DEFAULT_SIZE: Int = 1
        /**
         * Every default: Orbitals not installed, importer assumed able to build Orbitals, not
         * every target windowed, no offsets, no pixel scale, no identities, reserved-visit support
         * unknown.
         */
        private val DEFAULT = ExportSettings()
    }
}
