package com.taldarix.nightfront.store

/** A started baseline request: its handle, an optional fallback
 * baseline and its attempt count. */
internal class ActiveTask(
    val key: String,
    val request: SyncRecord,
    val owner: SyncStore.SnapshotRef,
) {
    /**
     * handle and fallback both start null, so readers must check them.
     */
    var handle: SyncRecord? = null
    var fallback: SyncStore.SnapshotRef? = null
    var attempts = 0
}
