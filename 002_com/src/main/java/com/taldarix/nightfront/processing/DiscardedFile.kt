/*
 * Serializable file entry whose project folder and id may be null.
 */
package com.taldarix.nightfront.processing

import kotlinx.serialization.Serializable

@Serializable
data class DiscardedFile(
    val fileName:      String,
    val projectFolder: String? = null,
    val projectId:     String? = null
)
