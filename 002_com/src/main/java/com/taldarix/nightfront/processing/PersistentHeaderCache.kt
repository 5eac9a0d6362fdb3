package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Cache of frame header reads for one rig, keyed by source key and trusted only while the
 * file's size and mtime still match. Entries stored since loading are kept apart so [toJson]
 * can write them back.
 */
class PersistentHeaderCache(
    private val rigPath: Path,
    initial: HeaderCacheFile,
) : ImportLedger {
    /**
     * The initial entries are copied into this map, while dirtyEntries starts empty.
     */
    private val entries = ConcurrentHashMap<String, CachedHeaderEntry>(initial.entries)
    private val dirtyEntries = ConcurrentHashMap<String, CachedHeaderEntry>()

    /**
     * An entry is reused only when both size and mtime match. If the stored header fails to
     * convert, the result is null, just as on a miss.
     */
    override fun lookup(sourceKey: String, size: Long, mtimeMillis: Long): FrameHeader? {
        entries[sourceKey]
            ?.takeIf { it.size == size && it.mtimeMillis == mtimeMillis }
            ?.let { entry ->
                return runCatching { entry.header.toStoredFrame(rigPath, sourceKey) }.getOrNull()
            }
        return null
    }

    override fun store(sourceKey: String, size: Long, mtimeMillis: Long, header: FrameHeader) {
        val entry = CachedHeaderEntry(size, mtimeMillis, CachedFrameHeader.fromStored(header))
        entries[sourceKey] = entry
        // Every store also goes into dirtyEntries, which therefore holds exactly what has changed
        // since load.
        dirtyEntries[sourceKey] = entry
    }

    /**
     * Both maps are passed as snapshots, so concurrent stores cannot change them mid-write.
     */
    fun toJson(rig: RigFolder, index: ProcessingIndex): String? = RigIndexStore.addHeaderEntries(
        rig,
        index,
        dirtyEntries.toMap(),
        entries.toMap(),
    )

    companion object {
        fun load(rig: RigFolder, index: ProcessingIndex): PersistentHeaderCache =
            PersistentHeaderCache(rig.path, RigIndexStore.loadHeaderCache(rig, index))
    }
}
