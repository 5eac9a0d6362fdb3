package com.taldarix.nightfront.store

import com.taldarix.nightfront.store.LocalStore.StoreGivenUpException
import com.taldarix.nightfront.store.LocalStore.UnknownFeatureException
import com.taldarix.nightfront.cache.LocalStore as MirrorQueries
import com.taldarix.nightfront.cache.MirrorRecord
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.concurrent.TimeUnit

/**
 * A JSON document kept as rows in a [LocalStore], with the JSON file at [path] as its import source and fallback.
 * When the store is missing or given up, the cache is file-only: `load` reads the file and `save` leaves the
 * writing of the file to its caller.
 */
class FileBackedCache<D, R : Any>(
    private val store: LocalStore?,
    private val path: Path,
    private val rows: RowSync<R>,
    private val serializer: KSerializer<D>,
    private val format: Json,
    private val encode: (D) -> MirrorDoc<R>,
    private val decode: (MirrorDoc<R>) -> D,
    private val merge: (existing: D, incoming: D) -> D,
    /** The key the rows are stored under. */
    val key: String = keyFor(store, path),
) {
    companion object {
        /** Stored rows count as current for a file only if they were synced at least this long after its mtime. */
        @Volatile
        var freshnessMillis: Long = 2_000L
            private set

        /** The cache key for [path]: relative to [store]'s directory when inside it, else absolute, with `/` separators. */
        fun keyFor(store: LocalStore?, path: Path): String {
            val file = path.toAbsolutePath().normalize()
            val dir = store?.folder?.toAbsolutePath()?.normalize()
            return if (dir != null && file.startsWith(dir))
                // Path elements are joined with '/', so keys are the same on every platform
                // separator.
                dir.relativize(file).joinToString("/")
            else
                file.toString().replace(File.separatorChar, '/')
        }

        /** Puts [retry]'s entries over [current]'s, except where [current]'s entry is strictly newer by [syncedUtc]. */
        fun <V> mergeNewer(
            current: Map<String, V>,
            retry: Map<String, V>,
            syncedUtc: (V) -> Long?,
        ): Map<String, V> {
            // Current's key order is kept, and keys new in retry are appended after it.
            val merged = LinkedHashMap(current)
            for ((path, record) in retry) {
                val mine = merged[path]?.let(syncedUtc)
                // Retry wins ties and wins whenever either timestamp is null. For example, mine=5
                // and theirs=5 keeps retry, while mine=6 and theirs=5 keeps current.
                val newer = mine != null && syncedUtc(record).let { theirs -> theirs != null && mine > theirs }
                if (!newer) merged[path] = record
            }
            return merged
        }

        /** The keys stored directly under [dirPath], without the directory prefix. */
        fun listKeys(store: LocalStore?, dirPath: Path): List<String> {
            val writable = store?.takeUnless { it.isGivenUp } ?: return emptyList()
            // The trailing slash stops a directory "a/b" from also matching keys under "a/bc".
            val prefix = keyFor(writable, dirPath).trimEnd('/') + "/"
            return try {
                // Only keys with no further slash remain, which are the direct children of
                // dirPath.
                writable.read { queries ->
                    queries.getMirrorsWithPrefix(prefix).executeAsList().map { row -> row.name.removePrefix(prefix) }
                        .filter { '/' !in it }
                }
            } catch (e: StoreGivenUpException) {
                emptyList()
            } catch (e: Exception) {
                LocalStore.log("could not list $prefix in ${writable.dbPath}: $e")
                emptyList()
            }
        }

        /** Drops [scope]'s cache rows and the rows stored under [dirPath]. Files are untouched. */
        fun forgetDir(store: LocalStore?, dirPath: Path, scope: String) {
            val writable = store?.takeUnless { it.isGivenUp } ?: return
            val prefix = keyFor(writable, dirPath).trimEnd('/') + "/"
            try {
                // Cache rows and mirrors under the prefix are deleted in the same write call.
                writable.write {
                    it.deleteMirrorCacheEntriesWithPrefix(scope)
                    it.deleteJsonMirrorsWithPrefix(prefix)
                }
            } catch (e: UnknownFeatureException) {
            } catch (e: StoreGivenUpException) {
            } catch (e: Exception) {
                LocalStore.log("could not forget $prefix in ${writable.dbPath}: $e")
            }
        }

        /** The file's size and mtime, or null when it cannot be read. */
        fun stampOf(path: Path): Stamp? = try {
            Stamp(Files.size(path), Files.getLastModifiedTime(path).to(TimeUnit.NANOSECONDS))
        } catch (e: IOException) {
            null
        }

        /** Whether rows stored for a file of [size] and [mtimeNs], synced at [syncedUtc], are current for [stamp]. */
        fun isFresh(stamp: Stamp, size: Long, mtimeNs: Long, syncedUtc: Long): Boolean =
            stamp.size == size && stamp.mtimeNs == mtimeNs &&
                syncedUtc - Math.floorDiv(mtimeNs, 1_000_000L) >= freshnessMillis

        /** A cache for a plain string document, stored as a single [CacheRow] under [rowKey]. */
        fun stringCache(store: LocalStore?, path: Path, scope: String, rowKey: String): FileBackedCache<String, CacheRow> =
            FileBackedCache<String, CacheRow>(
                store,
                path,
                RowSync.NamespaceSync(scope),
                String.serializer(),
                Json,
                encode = { text -> MirrorDoc("{}", listOf(CacheRow(rowKey, text, System.currentTimeMillis()))) },
                decode = { it.rows.single().valueJson },
                merge = { _, incoming -> incoming },
            )
    }

    private sealed interface Outcome<out D> {
        /** The document for the current file stamp (null = no cached, current row). */
        class Found<out D>(val document: D?) : Outcome<D>
        class Stale(val header: MirrorRecord?) : Outcome<Nothing>
    }

    private fun writableStore(): LocalStore? = store?.takeUnless { it.isGivenUp }

    /** The loaded document encoded as JSON text, or null when there is none. */
    fun loadAsText(migrate: (String) -> D?): String? =
        load(migrate)?.let { format.encodeToString(serializer, it) }

    /**
     * A tag that changes with the file: its `size|mtimeNs` stamp (or `missing`), followed by the stored
     * generation (or `none`) when the store is usable.
     */
    fun versionTag(): String {
        val stamp = stampOf(path)
        val tag = stamp?.let { "${it.size}|${it.mtimeNs}" } ?: "missing"
        val writable = writableStore() ?: return tag
        return try {
            // Any store failure drops only the generation part of the tag.
            tag + "|" + (writable.read { storedTimestamp(it) }?.toString() ?: "none")
        } catch (e: Exception) {
            tag
        }
    }

    fun load(migrate: (String) -> D?): D? {
        // With no usable store, the file is the only source.
        val writable = writableStore() ?: return readFile(migrate)
        val baseline = stampOf(path)
        val outcome = try {
            writable.write { lookup(baseline, it) }
        } catch (e: StoreGivenUpException) {
            return readFile(migrate)
        } catch (e: Exception) {
            LocalStore.log("could not read $key from ${writable.dbPath}: $e")
            return readFile(migrate)
        }
        return when (outcome) {
            is Outcome.Found<D> -> outcome.document
            is Outcome.Stale -> try {
                // lookup returns Stale only when baseline is non-null, because a null baseline
                // yields Found, so the assertion cannot fail here.
                readRows(writable, baseline!!, outcome.header, migrate)
            } catch (e: WrappedException) {
                // This restores the original IOException or parse failure for the caller of load.
                throw e.cause
            } catch (e: StoreGivenUpException) {
                return readFile(migrate)
            } ?: try {
                readStored(writable)
            } catch (e: StoreGivenUpException) {
                readFile(migrate)
            } catch (e: Exception) {
                LocalStore.log("could not read $key from ${writable.dbPath}: $e")
                readFile(migrate)
            }
        }
    }

    /** Parses the file, or null when it does not exist. */
    private fun readFile(migrate: (String) -> D?): D? = try {
        // Only a missing file becomes null. Read and parse errors propagate to the caller.
        migrate(Files.readString(path))
    } catch (e: NoSuchFileException) {
        null
    }

    /**
     * Imports the file into the rows when it changed since they were stored. Returns the document only when the
     * import could not be stored; null tells the caller to read the rows.
     */
    private fun readRows(store: LocalStore, baseline: Stamp, header: MirrorRecord?, migrate: (String) -> D?): D? {
        val text = try {
            Files.readString(path)
        } catch (e: NoSuchFileException) {
            // A file that vanished before import leaves the stored rows to be served.
            return null
        } catch (e: IOException) {
            // With no header there are no rows to serve, so the failure escapes. It is wrapped so
            // that the store call does not swallow it, and load rethrows the cause.
            if (header == null) throw WrappedException(e)
            LocalStore.log("could not read $path to import it; the stored rows are served: $e")
            return null
        }
        // The file changed while it was read. Null sends the caller to the stored rows rather than
        // importing text that matches neither stamp.
        if (stampOf(path) != baseline) return null  // The file changed while it was read.
        val importHash = HexDigests.hexSha256(text.toByteArray(Charsets.UTF_8))
        // A matching hash skips parsing. refresh then only re-records the stamp, so the rows
        // become fresh without being rewritten.
        val decoded = if (header?.importSha256 == importHash) {
            null  // The rows already say what the file says.
        } else {
            try {
                migrate(text)
            } catch (e: Exception) {
                if (header == null) throw WrappedException(e)
                LocalStore.log("${path} will not parse, so it is not imported; the stored rows are served: $e")
                null
            }
        }
        return try {
            store.write { refresh(decoded, importHash, baseline, it) }
            null
        } catch (e: UnknownFeatureException) {
            // Without the feature, the document is served straight from the file. A second read
            // that fails to parse yields null instead of throwing.
            decoded ?: runCatching { readFile(migrate) }.getOrNull()
        } catch (e: StoreGivenUpException) {
            // This is rethrown so that load falls back to reading the file.
            throw e
        } catch (e: Exception) {
            LocalStore.log("could not import $key into ${store.dbPath}: $e")
            decoded ?: runCatching { readFile(migrate) }.getOrNull()
        }
    }

    /** Drops the stored rows and header of [key]. */
    fun clear() {
        val writable = writableStore() ?: return
        try {
            writable.write {
                rows.clearRows(it, key)
                it.deleteJsonMirror(key)
            }
        } catch (e: UnknownFeatureException) {
        } catch (e: StoreGivenUpException) {
        } catch (e: Exception) {
            LocalStore.log("could not clear $key in ${writable.dbPath}: $e")
        }
    }

    /**
     * Copies this cache's document into [file] when [file] has none. Returns true when a document was copied;
     * any failure to read either side copies nothing.
     */
    fun mirrorInto(file: FileBackedCache<D, R>, migrate: (String) -> D?): Boolean {
        val existing = try {
            file.load(migrate)
        } catch (e: Exception) {
            return false
        }
        // An existing document in the target is never overwritten.
        if (existing != null) return false
        val source = try {
            load(migrate)
        } catch (e: Exception) {
            return false
        } ?: return false
        // The target's store gets the rows. If that store is unusable, the target's path is
        // written in this cache's format.
        file.save(source) { writeFile(this, file, source) }
        return true
    }

    /**
     * Stores [doc] in the rows. When the store is missing, given up or fails, [write] is called to write the JSON
     * file instead.
     */
    fun save(doc: D, write: () -> Unit) {
        val writable = writableStore()
        if (writable == null) {
            write()
            return
        }
        try {
            writable.write { writeRows(it, doc, System.currentTimeMillis()) }
        } catch (e: UnknownFeatureException) {
            write()
        } catch (e: StoreGivenUpException) {
            write()
        } catch (e: Exception) {
            LocalStore.log("could not write $key into ${writable.dbPath}; its JSON file is written instead: $e")
            write()
        }
    }

    /** Encodes [doc] into rows, records the header, and checks that the rows read back as [doc]. */
    private fun writeRows(queries: MirrorQueries, doc: D, now: Long): String {
        val docText = format.encodeToString(serializer, doc)
        val mirror = encode(doc)
        rows.syncRows(queries, key, mirror.rows, now)
        val header = queries.getMirrorRecord(key).executeAsOneOrNull()
        // Size -1 never equals a real file size, so a header created by save is never fresh, and
        // the next load with a file present re-checks it.
        if (header == null) queries.insertJsonMirrorImport(key, -1L, 0L, now, mirror.header, null)
        else queries.updateJsonMirrorHeader(mirror.header, key)
        // Bumping the generation changes versionTag even when the file stamp stays the same.
        queries.bumpJsonMirrorGeneration(key)
        val reloaded = decode(MirrorDoc(mirror.header, rows.loadKeys(queries, key)))
        // A document that does not round-trip through encode, syncRows, loadRows and decode fails
        // the write, so save falls back to writing the JSON file.
        if (format.encodeToString(serializer, reloaded) != docText) {
            throw ReadBackException("$key did not read back as the document written")
        }
        return mirror.header
    }

    /** Decides from the stored header whether the rows are current for [baseline]. */
    private fun lookup(baseline: Stamp?, queries: MirrorQueries): Outcome<D> {
        val header = queries.getMirrorRecord(key).executeAsOneOrNull()
        // A missing or unreadable file means the stored rows are served as they are, whatever
        // their stamp.
        if (baseline == null || (header != null && isFresh(
                baseline,
                header.jsonSize,
                header.jsonMtimeNs,
                header.syncedUtc,
            ))
        ) {
            // Null here means there is no header, so Found(null) reports that nothing is cached.
            val document = header?.let { decode(MirrorDoc(it.headerJson, rows.loadKeys(queries, key))) }
            return Outcome.Found(document)
        }
        return Outcome.Stale(header)
    }

    /** Writes [doc] as JSON into [target]'s file, encoded with [source]'s format. */
    private fun writeFile(source: FileBackedCache<D, R>, target: FileBackedCache<D, R>, doc: D) {
        // A bare file name has no parent, and nothing needs creating for it.
        target.path.parent?.let(Files::createDirectories)
        Files.writeString(
            target.path,
            source.format.encodeToString(source.serializer, doc),
        )
    }

    /** The stored generation, or null when nothing is stored. */
    private fun storedTimestamp(queries: MirrorQueries): Long? =
        queries.getMirrorRecord(key).executeAsOneOrNull()?.rowsGeneration

    /** The stored document, or null when nothing is stored. */
    private fun readStored(store: LocalStore): D? = store.write { queries ->
        queries.getMirrorRecord(key).executeAsOneOrNull()
            ?.let { decode(MirrorDoc(it.headerJson, rows.loadKeys(queries, key))) }
    }

    /**
     * Stores [doc] merged over the stored document, unless it is null or already imported, and records [baseline]
     * and [importHash] as what was imported.
     */
    private fun refresh(doc: D?, importHash: String, baseline: Stamp, queries: MirrorQueries): Any? {
        val header = queries.getMirrorRecord(key).executeAsOneOrNull()
        val now = System.currentTimeMillis()
        // A null doc means the hash matched or the text would not parse. Only the stamp and hash
        // are recorded and the stored rows stay. With no header, nothing is written.
        return if (doc != null && header?.importSha256 != importHash) {
            val stored = header?.let { decode(MirrorDoc(it.headerJson, rows.loadKeys(queries, key))) }
            // The imported file is merged over what is stored, not substituted for it.
            val resolved = if (stored == null) doc else merge(stored, doc)
            val mirror = writeRows(queries, resolved, now)
            queries.updateJsonMirrorImport(baseline.size, baseline.mtimeNs, now, mirror, importHash, key)
        } else {
            header?.let {
                queries.updateJsonMirrorImport(baseline.size, baseline.mtimeNs, now, it.headerJson, importHash, key)
            }
            Unit
        }
    }

    data class Stamp(val size: Long, val mtimeNs: Long)

    private class ReadBackException(message: String) : IllegalStateException(message)

    /** Carries an exception out of the store call so that the caller rethrows it unwrapped. */
    private class WrappedException(override val cause: Exception) : RuntimeException(cause)
}
