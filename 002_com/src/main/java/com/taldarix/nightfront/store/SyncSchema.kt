package com.taldarix.nightfront.store

/**
 * Shared-store collection kinds and column layout.
 */
public object SyncSchema {
    /** Meta/envelope fields every row carries; everything else in a
     * persisted row is a data field. */
    public val metaColumns: Set<String> = setOf("id", "origin", "updated_hlc", "deleted")

    /** Overhead-tier collection kinds. */
    internal val overheadKinds: List<String> = listOf(
        "forecast_fetch", "overhead_sample",
        "overhead_night", "overhead_log_file",
        "overhead_record",
    )

    /** Planner kinds, including the `plan_export` archive tier. */
    internal val planKinds: List<String> = listOf("plan_variant", "plan_selection", "seasonal_plan", "plan_export")
    /** The planning-tier kinds: [planKinds] without the `plan_export`
     * archive tier. */
    internal val sharedPlanKinds: List<String> = listOf("plan_variant", "plan_selection", "seasonal_plan")

    /** Per kind, the blank values that replace its payload columns on a
     * deleted row. */
    public val tombstoneBlanks: Map<String, Map<String, Any>> = mapOf(
        "forecast_fetch" to mapOf("nights_json" to ""),
        "overhead_sample" to mapOf("payload_json" to ""),
        "overhead_night" to mapOf("payload_json" to ""),
        "overhead_log_file" to mapOf("payload_json" to ""),
        "overhead_record" to mapOf("payload_json" to ""),
        "plan_variant" to mapOf("plan_json" to ""),
        "seasonal_plan" to mapOf("plan_json" to ""),
        "plan_export" to mapOf("plan_gz" to ByteArray(0)),
    )

    /** Returns [row] with the payload columns it has blanked when it is a
     * deleted row (`deleted` non-zero) of a [kind] listed in
     * [tombstoneBlanks]; any other row comes back unchanged. */
    public fun scrubTombstone(kind: String, row: Map<String, Any?>): Map<String, Any?> {
        // Kinds without an entry, such as plan_selection, are never scrubbed.
        val blanks = tombstoneBlanks[kind] ?: return row
        val deleted = row["deleted"] as? Number
        // A missing or non-numeric `deleted` counts as zero, so the row comes back unchanged.
        if ((deleted?.toLong() ?: 0L) == 0L) return row
        // Only columns the row already has are blanked, and the right-hand map wins. A deleted
        // plan_variant with plan_json "{}" returns plan_json "".
        return row + blanks.filterKeys { row.containsKey(it) }
    }

    /** Quotes [name] as an SQL identifier, doubling embedded quotes. */
    public fun quoteIdentifier(name: String): String = "\"" + name.replace("\"", "\"\"") + "\""
}
