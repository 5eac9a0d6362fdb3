package com.taldarix.nightfront.processing

import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes

/**
 * A RAM-budgeted LRU of previews, with each file's statistics kept beside it.
 *
 * The key carries the file's size and mtime, so a changed file is never served a stale decode. The budget counts
 * only the preview sample arrays.
 */
class PreviewCache(private val maxBytes: Long = 250L * 1024 * 1024) {
    /**
     * keyOf always sets decoderVersion to 2. Keys carrying another version never match.
     */
    data class Key(val path: String, val sizeBytes: Long, val mtimeMillis: Long,
                   val decoderVersion: Int)

    /** Access-ordered, so iteration starts at the least recently used preview. */
    private val previews = LinkedHashMap<Key, SensorStats>(16, 0.75f, true)
    private val metadata = HashMap<Key, FrameStatistics2>()
    private var totalBytes = 0L

    /** The cache key of [path], or null when its attributes can't be read. */
    fun keyOf(path: Path): Key? {
        val attributes = try {
            Files.readAttributes(path, BasicFileAttributes::class.java)
        } catch (e: IOException) {
            return null
        } catch (e: SecurityException) {
            return null
        }
        // The path is absolute, normalized and case-folded, so different spellings of one file
        // share a key.
        return Key(CaseFolder.normalize(path.toAbsolutePath().normalize().toString()), attributes.size(),
                attributes.lastModifiedTime().toMillis(), 2)
    }

    /** Returns the same array instances that were stored; callers must not mutate retained previews. */
    @Synchronized
    fun previewFor(key: Key): SensorStats? = previews[key]

    @Synchronized
    fun statisticsFor(key: Key): FrameStatistics2? = metadata[key]

    @Synchronized
    fun store(key: Key, preview: SensorStats, statistics: FrameStatistics2?) {
        // Statistics are kept even when the preview is too large to cache. They fall outside the
        // budget and eviction leaves them in place.
        statistics?.let { metadata[key] = it }

        // An item larger than the entire budget is still useful to its caller, but caching it
        // cannot satisfy the RAM bound.
        val incomingBytes = sizeOf(preview)
        if (incomingBytes > maxBytes) return

        // Replacing a key first subtracts the old preview's bytes, so totalBytes doesn't count the
        // key twice.
        previews.put(key, preview)?.let { totalBytes -= sizeOf(it) }
        totalBytes += incomingBytes
        evictOldest()
    }

    @Synchronized
    fun clear() {
        previews.clear()
        metadata.clear()
        totalBytes = 0
    }

    private fun evictOldest() {
        if (totalBytes <= maxBytes) return

        // previewFor's lookup moves an entry to the end, so eviction removes the least recently
        // read previews until the total fits. Example: 12,000,000 samples take 48,000,000 bytes.
        // Five such previews fit in 262,144,000 bytes, and a sixth evicts the oldest.
        val iterator = previews.entries.iterator()
        while (totalBytes > maxBytes && iterator.hasNext()) {
            val oldest = iterator.next()
            totalBytes -= sizeOf(oldest.value)
            iterator.remove()
        }

        // An empty preview LRU must report no retained bytes.
        if (previews.isEmpty() && totalBytes != 0L) totalBytes = 0
    }

    companion object {
        /** The heap bytes a preview's sample array takes: four per sample. */
        fun sizeOf(preview: SensorStats): Long = preview.samples.size.toLong() * 4
    }
}
