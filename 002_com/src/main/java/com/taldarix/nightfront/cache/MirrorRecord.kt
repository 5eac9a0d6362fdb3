/*
 * The stored state of one mirror: JSON file size and nanosecond mtime, sync time, header JSON, an
 * optional import SHA-256 and a rows generation counter.
 */
package com.taldarix.nightfront.cache

data class MirrorRecord(
    val jsonSize: Long,
    val jsonMtimeNs: Long,
    val syncedUtc: Long,
    val headerJson: String,
    val importSha256: String?,
    val rowsGeneration: Long,
) {
    override fun toString(): String =
        "MirrorRecord(json_size=$jsonSize, json_mtime_ns=$jsonMtimeNs, synced_utc=$syncedUtc, " +
            "header_json=$headerJson, import_sha256=$importSha256, rows_generation=$rowsGeneration)"
}
