package com.taldarix.nightfront.move

import kotlinx.serialization.Serializable

/**
 * One rig carried by a bundle, identified by [rigId] and paired with its
 * [folderName].
 */
@Serializable
data class BundledRig(
    val rigId: String,
    val folderName: String,
) {
    /**
     * Lets extension functions be called on the type itself, as BundledRig.name().
     */
    companion object
}
