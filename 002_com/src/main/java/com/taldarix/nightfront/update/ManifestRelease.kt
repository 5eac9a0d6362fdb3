package com.taldarix.nightfront.update

/**
 * The `release` block: a [version] string, optional [notes] URL, and the [installers] list.
 */
data class ManifestRelease(val version: String, val notes: String?, val installers: List<ManifestInstaller>)
