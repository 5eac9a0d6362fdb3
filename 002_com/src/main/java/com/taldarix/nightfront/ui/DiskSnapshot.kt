package com.taldarix.nightfront.ui

import com.taldarix.nightfront.discovery.SmallBodyRow

/** What a folder scan carries home: its fingerprint, rows and file stamps. */
class DiskSnapshot(
    val fingerprint: String,
    val candidates: List<SmallBodyRow>,
    val stamps: List<FileStamp>,
    /** A scan problem message, null when there is none. */
    val problem: String?,
) {
    /**
     * Returns null for an unknown path. If paths repeat, the first stamp wins.
     */
    fun stampFor(path: String): FileStamp? = stamps.firstOrNull { it.kind == path }

    val hasNoStamps: Boolean get() = stamps.isEmpty()
}
