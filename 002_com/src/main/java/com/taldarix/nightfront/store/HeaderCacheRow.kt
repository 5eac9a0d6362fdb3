package com.taldarix.nightfront.store

/** A cached file header keyed by path; size and mtime tell whether it is still current. */
data class HeaderCacheRow(
    val pathKey: String,
    val size: Long,
    val mtimeMs: Long,
    val headerJson: String
)
