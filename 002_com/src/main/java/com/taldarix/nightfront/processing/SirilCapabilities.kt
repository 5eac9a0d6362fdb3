package com.taldarix.nightfront.processing

/**
 * What the installed Siril build supports.
 */
data class SirilCapabilities(
    /** The version line reported by Siril, if any. */
    val versionLine: String?,
    /** Whether Siril reads XISF files directly. */
    val readsXisf: Boolean
)
