package com.taldarix.nightfront.store

/** A queued baseline request. */
internal class QueuedTask(
    val key: String,
    val request: SyncRecord,
    val owner: SyncStore.SnapshotRef,
) {
    /**
     * Each queued instance counts separately, even when two share a key.
     */
    var attempts = 0
}
