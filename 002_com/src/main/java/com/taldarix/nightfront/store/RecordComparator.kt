package com.taldarix.nightfront.store

/** Orders snapshot references by their `folder/slug|copy` text. */
class RecordComparator : Comparator<SyncStore.SnapshotRef> {
    /**
     * The comparison is lexicographic on joined text. Folder "a" with slug "b/c" and folder "a/b"
     * with slug "c" compare equal.
     */
    override fun compare(a: SyncStore.SnapshotRef, b: SyncStore.SnapshotRef): Int =
        compareValues("${a.folder}/${a.slug}|${a.copy}", "${b.folder}/${b.slug}|${b.copy}")
}
