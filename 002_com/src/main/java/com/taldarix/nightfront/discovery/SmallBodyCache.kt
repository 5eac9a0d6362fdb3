package com.taldarix.nightfront.discovery

import com.taldarix.nightfront.store.CacheRow
import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.MirrorDoc
import com.taldarix.nightfront.store.RowSync
import io.ktor.client.HttpClient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant

/**
 * Owns the on-disk small-body cache, by default at `~/.config/nightfront/small-body-cache.json`.
 * The file holds one section per kind (asteroid, comet); each section is stored as its own row
 * keyed by kind.
 */
class SmallBodyCache(val path: Path = defaultPath()) {

    /** The result of reading the cache file. */
    sealed interface CacheState {
        /** A cache of a readable format was read. */
        class Loaded(val file: SmallBodyFile) : CacheState

        /** No cache file has been written yet. */
        data object Missing : CacheState

        /** A cache exists but is corrupt or from a newer format. */
        class Invalid(val message: String) : CacheState
    }

    /** The backing store. Each section becomes a row keyed by its kind, with the section's fetch
     *  time as its stamp; the header carries `formatVersion`. On save, a disk file of the same
     *  format is merged with the incoming one by section stamp, otherwise the incoming file wins. */
    private val store: FileBackedCache<SmallBodyFile, CacheRow> = FileBackedCache(
        LocalStore.FACTORY.openAt(path.toAbsolutePath().parent),
        path,
        RowSync.NamespaceSync("small-body"),
        SmallBodyFile.serializer(),
        json,
        { file ->
            val header = buildJsonObject { put("formatVersion", file.formatVersion) }.toString()
            // An unparseable fetch time gives a stamp of 0, which the merge treats as no stamp.
            MirrorDoc(
                header,
                file.sections.map { section ->
                    CacheRow(
                        section.kind,
                        json.encodeToString(SmallBodySection.serializer(), section),
                        parseMillis(section.fetchedAtUtc),
                    )
                },
            )
        },
        { doc ->
            val formatVersion = Json.parseToJsonElement(doc.header).jsonObject.getValue("formatVersion").jsonPrimitive.int
            SmallBodyFile(
                formatVersion,
                doc.rows.map { row -> json.decodeFromString(SmallBodySection.serializer(), row.valueJson) },
            )
        },
        { disk, incoming ->
            if (disk.formatVersion != incoming.formatVersion) {
                // When the formats differ, the disk file is discarded whole and nothing from it is
                // merged.
                incoming
            } else {
                // Sections are matched by kind; a section without a valid fetch time has no stamp.
                disk.copy(
                    sections = FileBackedCache.mergeNewer(
                        disk.sections.associateBy { it.kind },
                        incoming.sections.associateBy { it.kind },
                    ) { section -> parseMillis(section.fetchedAtUtc).takeIf { it > 0L } }.values.toList(),
                )
            }
        },
    )

    /** The store's current version tag. */
    val label: String get() = store.versionTag()

    /**
     * This throws on malformed JSON, and read() turns that into Invalid.
     */
    private fun parse(text: String): SmallBodyFile = json.decodeFromString(SmallBodyFile.serializer(), text)

    /** Reads the stored cache. Never throws: a corrupt or newer-format file is an
     *  [CacheState.Invalid], not an exception. */
    fun read(): CacheState {
        return try {
            // A null from load means no file has been written yet.
            val file = store.load(::parse) ?: return CacheState.Missing
            // Formats 1 and below load. Only a higher format is refused.
            if (file.formatVersion > 1) {
                CacheState.Invalid(
                    "the small-body cache $path was written by a newer NightFront (format " +
                        "${file.formatVersion}; this version reads format 1)",
                )
            } else {
                CacheState.Loaded(file)
            }
        } catch (error: Exception) {
            // A hand-edited or partially written file does not crash discovery.
            CacheState.Invalid("the small-body cache $path could not be read (${error.message})")
        }
    }

    /** The stored cache when loaded, else an empty one. */
    fun readOrEmpty(): SmallBodyFile = when (val state = read()) {
        is CacheState.Loaded -> state.file
        else -> SmallBodyFile()
    }

    /**
     * Persists [file] under the shared lock. Prefer [update] from outside this object so a
     * concurrent write is merged from a fresh read.
     */
    fun write(file: SmallBodyFile) {
        // The lock lives in the companion, so every instance shares it, even instances with
        // different paths.
        synchronized(lock) {
            store.save(file) {
                // Atomic replace: render to a unique sibling temp file, then move over [path].
                val dir = path.toAbsolutePath().parent
                if (dir != null) Files.createDirectories(dir)
                // The temp file sits in the target's own directory so the move can be atomic, and
                // its unique name keeps concurrent writers from sharing one temp file.
                val tmp = Files.createTempFile(dir, "${path.fileName}.", ".tmp")
                try {
                    Files.writeString(tmp, json.encodeToString(SmallBodyFile.serializer(), file))
                    // Readers see either the old file or the whole new one, never a half-written
                    // file.
                    Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } finally {
                    // After a successful move the temp file is gone and this does nothing. After a
                    // failed write or move it removes the leftover.
                    Files.deleteIfExists(tmp)
                }
            }
        }
    }

    /**
     * Read-modify-write under the lock: [transform] gets the freshest on-disk cache and its result
     * is saved.
     */
    fun update(transform: (SmallBodyFile) -> SmallBodyFile) {
        // The lock is reentrant, so write() taking it again here cannot deadlock, and no other
        // writer can save between this read and the save.
        synchronized(lock) { write(transform(readOrEmpty())) }
    }

    /** Upserts one fetched [kind] section and persists it, leaving the other sections untouched. */
    fun storeSection(kind: String, fetched: SmallBodyFetcher.FetchOutcome.Fetched) {
        // The query bounds come from the kind when the section is stored, not from the fetch
        // outcome.
        val section = SmallBodySection(
            kind = kind,
            fetchedAtUtc = fetched.fetchedAtUtc,
            bounds = SmallBodyFetcher.bounds(kind),
            skipped = fetched.skipped,
            rows = fetched.rows,
        )
        // This drops every section of this kind and then appends the new one. Duplicates of the
        // kind collapse to one, and the replaced section moves to the end.
        update { file -> file.copy(sections = file.sections.filterNot { it.kind == kind } + section) }
    }

    /**
     * Fetches [kind] and, when it resolves a full list, persists it. Any other outcome is returned
     * as is and nothing is cached.
     */
    suspend fun fetch(
        kind: String,
        client: HttpClient,
        now: Instant,
    ): SmallBodyFetcher.FetchOutcome = when (val outcome = SmallBodyFetcher.fetch(kind, client, now)) {
        is SmallBodyFetcher.FetchOutcome.Fetched -> try {
            storeSection(kind, outcome)
            outcome
        } catch (error: Exception) {
            // The list fetched fine but the write did not -- say that, instead of claiming a fetch
            // failure.
            val what = if (kind == "comet") "comet" else "asteroid"
            // The message can be null, so the class name is used instead.
            val reason = error.message ?: error::class.simpleName
            // The fetched rows are not cached. The caller gets a failure that names the save.
            SmallBodyFetcher.FetchOutcome.Failed("the $what list was fetched but could not be saved ($reason)")
        }
        else -> outcome
    }

    companion object {
        /** Guards concurrent writers so a read-modify-write of the same file cannot interleave. */
        private val lock = Any()

        private val json = Json {
            prettyPrint = true
            explicitNulls = false
            // Extra keys from other writers of the same format are skipped instead of failing the
            // parse.
            ignoreUnknownKeys = true
        }

        fun defaultPath(): Path =
            Path.of(System.getProperty("user.home"), ".config", "nightfront", "small-body-cache.json")

        /** Epoch milliseconds of an ISO-8601 instant, or 0 when it cannot be parsed. */
        fun parseMillis(text: String): Long =
            runCatching { Instant.parse(text).toEpochMilli() }.getOrDefault(0L)
    }
}
