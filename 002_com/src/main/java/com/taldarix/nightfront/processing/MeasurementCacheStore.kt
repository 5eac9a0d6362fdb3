package com.taldarix.nightfront.processing

import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.FrameEntry
import com.taldarix.nightfront.store.MirrorDoc
import com.taldarix.nightfront.store.RowSync
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.nio.file.Path

/**
 * File-backed store for [MeasurementCacheFile], built on [FileBackedCache].
 */
object MeasurementCacheStore {

    /** Path of the measurement cache for [index] in [folder]. */
    fun cachePathFor(folder: RigFolder, index: ProcessingIndex): Path =
        RigIndexStore.storePath(folder, index, "measurement-cache")

    /** Load, returning an empty cache when missing, corrupt, or stale.
     *
     * A cache is considered stale when its schema version is not 1 or its
     * recorded measurer differs from [measurer].
     */
    fun loadCache(
        folder: RigFolder,
        index: ProcessingIndex,
        measurer: String,
    ): MeasurementCacheFile {
        val path = cachePathFor(folder, index)
        return try {
            // A missing file yields an empty cache tagged with the current measurer.
            val file = openStore(path).load(::parse) ?: return MeasurementCacheFile(measurer = measurer)
            if (file.schemaVersion != 1 ||
                file.measurer != measurer
            ) MeasurementCacheFile(measurer = measurer) else file
        } catch (t: Throwable) {
            // Any read or decode failure also falls back to an empty cache instead of propagating.
            MeasurementCacheFile(measurer = measurer)
        }
    }

    /** Persist the full [file]. Returns what [RigIndexStore.writeText] returned, or null if no write ran. */
    fun saveCache(folder: RigFolder, index: ProcessingIndex, file: MeasurementCacheFile): String? {
        val path = cachePathFor(folder, index)
        var written: String? = null
        // The store runs this lambda only if it decides to write, so written stays null when no
        // write happens.
        openStore(path).save(file) { written = RigIndexStore.writeText(path, lenientJson.encodeToString(MeasurementCacheFile.serializer(), file)) }
        return written
    }

    /**
     * Merges the cache stored at [src] into the one at [dst].
     */
    fun mergeFrom(src: Path, dst: Path): Boolean =
        openStore(src).mirrorInto(openStore(dst), migrate = ::parse)

    /** A [FileBackedCache] over [path]. */
    fun openStore(path: Path): FileBackedCache<MeasurementCacheFile, FrameEntry> = FileBackedCache(
        store = RigIndexStore.rigScope(path),
        path = path,
        rows = RowSync.RigGroupSync(RigIndexStore.fileStem(path)),
        serializer = MeasurementCacheFile.serializer(),
        format = lenientJson,
        encode = ::toSnapshot,
        decode = ::fromSnapshot,
        merge = ::mergeFiles,
    )

    private fun parse(text: String): MeasurementCacheFile =
        prettyJson.decodeFromString(MeasurementCacheFile.serializer(), text)

    // ── Snapshot conversion ───────────────────────────────────────────────────

    /** Header row fields, serialized compact alongside the data rows. */
    @Serializable
    private data class Header(val schemaVersion: Int, val measurer: String)

    /** Header fields plus one [FrameEntry] per cached measurement. */
    private fun toSnapshot(file: MeasurementCacheFile): MirrorDoc<FrameEntry> {
        val header = compactJson.encodeToString(Header.serializer(), Header(file.schemaVersion, file.measurer))
        // Each row repeats the measurer, so rows stay tied to the measurer that produced them.
        val rows = file.entries.map { (key, measurement) ->
            FrameEntry(file.measurer, key, compactJson.encodeToString(FrameMeasurement.serializer(), measurement))
        }
        return MirrorDoc(header, rows)
    }

    private fun fromSnapshot(doc: MirrorDoc<FrameEntry>): MeasurementCacheFile {
        val header = compactJson.decodeFromString(Header.serializer(), doc.header)
        // If two rows share a key, associate keeps the later row.
        val entries = doc.rows.associate { entry ->
            entry.name to compactJson.decodeFromString(FrameMeasurement.serializer(), entry.value)
        }
        // The schema version comes from the header as stored; loadCache is what rejects any
        // version other than 1.
        return MeasurementCacheFile(header.schemaVersion, header.measurer, entries)
    }

    /**
     * File-level conflict merge: a cache with a different schema or measurer
     * adopts [disk]; otherwise the union of both entry maps, [disk] winning
     * per key.
     */
    private fun mergeFiles(ours: MeasurementCacheFile, disk: MeasurementCacheFile): MeasurementCacheFile {
        // With a different schema or measurer, all of ours' entries are dropped and disk is taken
        // whole.
        if (ours.schemaVersion != disk.schemaVersion || ours.measurer != disk.measurer) return disk
        // Map plus lets the right operand win on shared keys, so ours {a:1, b:2} and disk {b:3}
        // merge to {a:1, b:3}.
        return ours.copy(entries = ours.entries + disk.entries) // disk wins per key
    }

    // ── JSON configurations ───────────────────────────────────────────────────

    private val lenientJson = Json {
        isLenient = true
        encodeDefaults = true
    }

    private val prettyJson = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    private val compactJson = Json {
        // Extra fields in stored headers or rows are ignored when decoding.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
}
