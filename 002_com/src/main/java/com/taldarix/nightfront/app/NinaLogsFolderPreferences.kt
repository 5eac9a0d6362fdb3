/*
 * Serializable settings with a required logs folder and an optional plan folder.
 */
package com.taldarix.nightfront.app

import kotlinx.serialization.Serializable

@Serializable
data class NinaLogsFolderPreferences(
    val logsFolder: String,
    val planFolder: String? = null,
)
