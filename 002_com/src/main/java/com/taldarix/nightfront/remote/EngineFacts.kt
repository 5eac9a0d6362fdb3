/*
 * Serializable record of one engine: identity, presence, and optional executable and version.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
data class EngineFacts(
    val id: String,
    val label: String,
    val executable: String?,
    val present: Boolean,
    val version: String?,
)
