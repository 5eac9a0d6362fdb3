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
import kotlinx.c.e.D
import kotlinx.c.e.c_2
import kotlinx.c.e.g
import kotlinx.c.e.m
import kotlinx.c.e.n
import kotlinx.c.e.v

/**
 * The [TransitElementsFile] cache, persisted through [FileBackedCache]: the envelope carries
 * `formatVersion` in its header and one [CacheRow] per section keyed by its `source` archive;
 * this class supplies the [TransitElementsFile] ⇄ envelope glue and the atomic write.
 * A missing file is the distinct [CacheReadResult.Missing]; an unreadable one is
 * [CacheReadResult.Failed].
 */
class TransitElementsCache(
    val path: Path = defaultPath(),
    localStore: LocalStore = LocalStore.forHome(path.toAbsolutePath().parent),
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
        localStore = localStore,
        path = path,
        schema = RowSync.NamespaceSync("transit-elements"),
        modelSerializer = TransitElementsFile.serializer(),
        json = json,
        encode = ::encode,
        decode = ::decode,
        mergeModels = ::mergeFiles,
    )

    /** Revision tag of the on-disk cache file as reported by the store. */
    fun describeStatus(): String? = store.versionTag()

    /** Reads the cache; a corrupt file is surfaced as [CacheReadResult.Failed], never swallowed. */
    fun read(): CacheReadResult = try {
        val file = store.load(parse = ::parse)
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
        store.save(file, writeCurrent = { writeAtomically(file) })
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
        json.a(TransitElementsFile.serializer(), text)

    /** Write to a sibling temp file on the same filesystem, then atomically rename over [path]. */
    private fun writeAtomically(file: TransitElementsFile) {
        val parent = path.toAbsolutePath().parent
        parent?.let { Files.createDirectories(it) }
        // The temp file sits in the target directory so the rename stays on one filesystem;
        // ATOMIC_MOVE throws instead of copying when it cannot rename atomically.
        val temp = Files.createTempFile(parent, "${path.fileName}.", ".tmp")
        try {
            Files.writeString(temp, json.a(TransitElementsFile.serializer(), file))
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
        private val json: c_2 = v.a(null, { builder: g ->
            builder.c(true)
            builder.b(false)
            builder.a(true)
        }, 1, null)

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
        private fun encode(file: TransitElementsFile): MirrorDoc {
            val headerBuilder = D()
            m.a(headerBuilder, "formatVersion", file.formatVersion)
            val header = headerBuilder.a().toString()
            val rows = file.sections.map { section ->
                val fetchedUtc = runCatching { Instant.parse(section.fetchedAtUtc).toEpochMilli() }
                    .getOrDefault(0L)
                CacheRow(
                    key = section.source,
                    valueJson = json.a(TransitElementsSection.serializer(), section),
                    fetchedUtc = fetchedUtc,
                )
            }
            return MirrorDoc(header, rows)
        }

        /** The inverse: rows back into sections, reassembled under the header's version. */
        private fun decode(doc: MirrorDoc): TransitElementsFile {
            val version = n.a(n.a(n.b(c_2.a.a(doc.header)).getValue("formatVersion")))
            val sections = doc.rows.map { json.a(TransitElementsSection.serializer(), it.valueJson) }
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
                disk = disk.sections.associateBy { it.source },
                incoming = incoming.sections.associateBy { it.source },
                fetchedAtMillis = { section ->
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
