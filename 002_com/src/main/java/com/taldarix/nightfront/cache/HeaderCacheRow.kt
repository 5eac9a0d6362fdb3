/*
 * Cached header JSON for a path, stored together with the file size and modification time in
 * milliseconds that it was read at.
 */
package com.taldarix.nightfront.cache

data class HeaderCacheRow(
    val pathKey: String,
    val size: Long,
    val mtimeMs: Long,
    val headerJson: String,
    val ord: Long,
) {
    override fun toString(): String =
        "HeaderCacheRows(path_key=$pathKey, size=$size, mtime_ms=$mtimeMs, header_json=$headerJson, ord=$ord)"
}
