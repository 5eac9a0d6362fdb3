package com.taldarix.nightfront.store

/**
 * One sync record as (id, origin, hlc, first hlc, tombstone flag, column map).
 * Typed accessors read the column map.
 */
class SyncRecord(
    val id: String,
    val origin: String,
    val hlc: Long,
    val firstHlc: Long,
    val deleted: Boolean,
    val values: Map<String, Any?>
) {
    /** The columns without the meta columns. */
    val userValues: Map<String, Any?> get() =
        values.filterKeys { it !in SyncSchema.metaColumns }

    /**
     * Absent keys, nulls and values of another type all yield null.
     */
    /** The row's id within its table. */
    val recordId: String get() = id

    fun getString(name: String): String? = values[name] as? String
    /**
     * Any Number converts; a stored 2.9 reads as 2.
     */
    fun getLong(name: String): Long? = (values[name] as? Number)?.toLong()
    fun getDouble(name: String): Double? = (values[name] as? Number)?.toDouble()
}
