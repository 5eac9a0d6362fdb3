/*
 * One stored draft row keyed by scope, project and relative path, holding a verdict, an optional
 * observation time and ordering value; toString prints snake_case column names.
 */
package com.taldarix.nightfront.cache

data class BlinkDraftRow(
    val scope: String,
    val projectKey: String,
    val relPath: String,
    val verdict: String,
    val dateObsMs: Long?,
    val updatedUtc: Long,
    val ord: Long,
) {
    override fun toString(): String =
        "BlinkDraftRows(scope=$scope, project_key=$projectKey, rel_path=$relPath, verdict=$verdict, " +
            "date_obs_ms=$dateObsMs, updated_utc=$updatedUtc, ord=$ord)"
}
