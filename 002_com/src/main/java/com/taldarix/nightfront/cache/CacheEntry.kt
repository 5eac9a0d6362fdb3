/*
 * One cached JSON value stored under a key, with its fetch time and ord; expiresUtc is null when
 * no expiry is recorded.
 */
package com.taldarix.nightfront.cache

data class CacheEntry(
    val key: String,
    val valueJson: String,
    val fetchedUtc: Long,
    val expiresUtc: Long?,
    val ord: Long,
) {
    override fun toString(): String =
        "CacheEntries(key=$key, value_json=$valueJson, fetched_utc=$fetchedUtc, expires_utc=$expiresUtc, ord=$ord)"
}
