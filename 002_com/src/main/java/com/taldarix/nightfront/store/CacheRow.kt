package com.taldarix.nightfront.store

/** A cached entry: one JSON value per key, the fetch time and an optional expiry. */
data class CacheRow(
    val key: String,
    val valueJson: String,
    val fetchedUtc: Long,
    val expiresUtc: Long? = null
)
