package com.taldarix.nightfront.transit

import com.taldarix.nightfront.store.CacheRow
import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.MirrorDoc
import com.taldarix.nightfront.store.RowSync
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The [TransitElementsFile] cache, persisted through [FileBackedCache]: the envelope carries
 * `formatVersion` in its header and one [CacheRow] per section keyed by its `source` archive;
 * this class supplies the [TransitElementsFile] ⇄ envelope glue and the atomic write.
 * A missing file is the distinct [CacheReadResult.Missing]; an unreadable one is
 * [CacheReadResult.Failed].
 */
class TransitElementsCache(
    val path: Path = defaultPath(),
    localStore: LocalStore? = LocalStore.openAt(path.toAbsolutePath().parent),
) {
    /** Cache-read outcome; "never fetched" ([Missing]) stays distinguishable from an empty file. */
    sealed interface CacheReadResult {
        class Loaded(val file: TransitElementsFile) : CacheReadResult

        /** No cache file at [path]. */
        data object Missing : CacheReadResult

        /** The file exists but cannot be used; [message] names the file and the cause. */
        class Failed(val message: String) : CacheReadResult
    }

    /**
     * Reading, saving and merging all go through this one store; encode, decode and mergeFiles
     * below define the on-disk envelope and how a concurrent file is reconciled.
     */
    private val store = FileBackedCache(
        store = localStore,
        path = path,
        rows = RowSync.NamespaceSync("transit-elements"),
        serializer = TransitElementsFile.serializer(),
        format = json,
        encode = ::encode,
        decode = ::decode,
        merge = ::mergeFiles,
    )

    /** Revision tag of the on-disk cache file as reported by the store. */
    fun describeStatus(): String? = store.versionTag()

    /** Reads the cache; a corrupt file is surfaced as [CacheReadResult.Failed], never swallowed. */
    fun read(): CacheReadResult = try {
        val file = store.load(migrate = ::parse)
        // A null from the store means there is no file, so it maps to Missing rather than to an
        // empty Loaded file.
        if (file == null) CacheReadResult.Missing else CacheReadResult.Loaded(file)
    } catch (e: Exception) {
        // Any exception from load, parse errors included, becomes Failed with the path in the
        // message, so callers never see a throw from read.
        CacheReadResult.Failed("the transit elements cache $path could not be read (${e.message})")
    }

    /** The cached file when [read] returns `Loaded`, otherwise an empty file (for `Missing` and `Failed` alike). */
    fun readOrEmpty(): TransitElementsFile = (read() as? CacheReadResult.Loaded)?.file
        ?: TransitElementsFile()

    /** Saves [file] through the store, which writes it atomically; in-process saves are serialised on [lock]. */
    fun save(file: TransitElementsFile): Unit = synchronized(lock) {
        // The store decides when writeCurrent runs; the lambda only supplies the atomic write of
        // this exact file.
        store.save(file, write = { writeAtomically(file) })
    }

    /** Applies [transform] to the current cache contents (empty when unreadable) and saves the result under [lock]. */
    fun update(transform: (TransitElementsFile) -> TransitElementsFile): Unit = synchronized(lock) {
        // The lock is held across both read and save so concurrent in-process updates cannot drop
        // each other's changes; the nested save re-enters the same monitor, which JVM locks allow.
        // Other processes are not covered by this lock.
        save(transform(readOrEmpty()))
    }

    /** Returns [file] with any section from the same source replaced by [section], which goes last. */
    fun replaceSection(file: TransitElementsFile, section: TransitElementsSection): TransitElementsFile =
        file.copy(sections = file.sections.filter { it.source != section.source } + section)

    private fun parse(text: String): TransitElementsFile =
        json.decodeFromString(TransitElementsFile.serializer(), text)

    /** Write to a sibling temp file on the same filesystem, then atomically rename over [path]. */
    private fun writeAtomically(file: TransitElementsFile) {
        val parent = path.toAbsolutePath().parent
        parent?.let { Files.createDirectories(it) }
        // The temp file sits in the target directory so the rename stays on one filesystem;
        // ATOMIC_MOVE throws instead of copying when it cannot rename atomically.
        val temp = Files.createTempFile(parent, "${path.fileName}.", ".tmp")
        try {
            Files.writeString(temp, json.encodeToString(TransitElementsFile.serializer(), file))
            Files.move(
                temp,
                path,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } finally {
            // After a successful move the temp name no longer exists and this does nothing; after
            // a failure it removes the partial temp file.
            Files.deleteIfExists(temp)
        }
    }

    companion object {
        private val json: Json = Json {
            ignoreUnknownKeys = true
            explicitNulls = false
            encodeDefaults = true
        }

        /**
         * Kept in the companion, so every instance in the process shares one lock, even instances
         * with different paths.
         */
        private val lock = Any()

        /** Persisted timestamps are second-truncated, so in-memory values compare equal after a
         *  disk round-trip. */
        fun formatInstant(instant: Instant): String =
            instant.truncatedTo(ChronoUnit.SECONDS).toString()

        /**
         * Splits a [TransitElementsFile] into the envelope: `formatVersion` in the header and one row
         * per section keyed by its `source` archive. The row's `fetchedUtc` is the section's
         * `fetchedAtUtc` in epoch millis, or 0 when it does not parse.
         */
        private fun encode(file: TransitElementsFile): MirrorDoc<CacheRow> {
            val header = buildJsonObject { put("formatVersion", file.formatVersion) }.toString()
            val rows = file.sections.map { section ->
                val fetchedUtc = runCatching { Instant.parse(section.fetchedAtUtc).toEpochMilli() }
                    .getOrDefault(0L)
                CacheRow(
                    key = section.source,
                    valueJson = json.encodeToString(TransitElementsSection.serializer(), section),
                    fetchedUtc = fetchedUtc,
                )
            }
            return MirrorDoc(header, rows)
        }

        /** The inverse: rows back into sections, reassembled under the header's version. */
        private fun decode(doc: MirrorDoc<CacheRow>): TransitElementsFile {
            val version = Json.parseToJsonElement(doc.header).jsonObject.getValue("formatVersion").jsonPrimitive.int
            val sections = doc.rows.map { json.decodeFromString(TransitElementsSection.serializer(), it.valueJson) }
            return TransitElementsFile(formatVersion = version, sections = sections)
        }

        /**
         * Merges the sections newer-wins by `fetchedAtUtc` through [FileBackedCache.mergeNewer];
         * a `formatVersion` mismatch takes the incoming file whole.
         */
        private fun mergeFiles(
            disk: TransitElementsFile,
            incoming: TransitElementsFile,
        ): TransitElementsFile {
            // Sections from different format versions are not merged at all.
            if (disk.formatVersion != incoming.formatVersion) return incoming
            val merged = FileBackedCache.mergeNewer(
                current = disk.sections.associateBy { it.source },
                retry = incoming.sections.associateBy { it.source },
                syncedUtc = { section ->
                    runCatching { Instant.parse(section.fetchedAtUtc).toEpochMilli() }.getOrNull()
                },
            )
            return disk.copy(sections = merged.values.toList())
        }

        /** Default cache location: `~/.config/nightfront/transit-elements.json`. */
        fun defaultPath(): Path = Path.of(
            System.getProperty("user.home"),
            ".config",
            "nightfront",
            "transit-elements.json",
        )

    }
}
