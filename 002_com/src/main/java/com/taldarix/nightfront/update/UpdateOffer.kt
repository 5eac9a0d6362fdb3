package com.taldarix.nightfront.update

/**
 * An update on offer: the release's [version], its notes link when the
 * release has one, and the installer entry to fetch, if any.
 */
data class UpdateOffer(
    val version: String,
    val notesUrl: String?,
    val installer: ManifestInstaller?,
)
