package com.taldarix.nightfront.update

/**
 * One installer candidate in the manifest. [platform] is "windows"/"macos"/"linux", [kind] the artifact
 * type ("appimage"/"deb", "dmg", "msi"), [url] its location, [size] the expected byte count and [sha256]
 * the expected digest.
 */
data class ManifestInstaller(
    val platform: String,
    val kind: String,
    val url: String,
    val size: Long,
    val sha256: String,
)
