package com.taldarix.nightfront.move

import kotlinx.serialization.Serializable

/**
 * A configuration file carried in a bundle, addressed on the destination by
 * [folderRootId] + [path].
 */
@Serializable
data class BundledConfig(
    /** Path of the file, relative to the root named by [folderRootId]. */
    val path: String,
    /** SHA-256 of the file bytes. */
    val sha256: String,
    /** Id of the root folder the [path] applies to. */
    val folderRootId: String,
    val imagingSystemId: String? = null,
    val imagingSystemName: String? = null,
    val entry: String? = null,
)
