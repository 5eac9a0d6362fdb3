package com.taldarix.nightfront.store

/** A started baseline request: its handle, an optional fallback
 * baseline and its attempt count. */
internal class ActiveTask(
    val key: String,
    val request: VersionedRow,
    val owner: Baseline,
) {
    /**
     * handle and fallback both start null, so readers must check them.
     */
    var handle: SyncRecord? = null
    var fallback: Baseline? = null
    var attempts = 0
}
