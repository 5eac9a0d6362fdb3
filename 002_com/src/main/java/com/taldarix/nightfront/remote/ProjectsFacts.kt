/*
 * Serializable record of whether a path exists and is readable and writable; path and detail may
 * be null.
 */
package com.taldarix.nightfront.remote

import kotlinx.serialization.Serializable

@Serializable
data class ProjectsFacts(
    val path: String?,
    val exists: Boolean,
    val readable: Boolean,
    val writable: Boolean,
    val detail: String?
)
