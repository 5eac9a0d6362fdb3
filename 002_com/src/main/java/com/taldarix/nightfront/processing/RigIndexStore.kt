package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.AppVersion
import com.taldarix.nightfront.processing.treestore.ProcessingIndexCodec
import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.HeaderCacheRow
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.MirrorDoc
import com.taldarix.nightfront.store.RowSync
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.FileSystemException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * Persists the rig's processing index: one JSON file per rig, plus the
 * per-rig store files (header cache, measurement cache, blink drafts)
 * kept under `~/.config/nightfront`.
 *
 * A corrupt or future-schema index is reported and the index opens
 * EMPTY (the rig opens anyway), and the unusable file is preserved as
 * `nightfront-processing.json.bak` before the next save.
 */
object RigIndexStore {
    private val json =
        Json {
            prettyPrint = true
            // Default-valued fields are written too, so every saved index carries its schema
            // stamp.
            encodeDefaults = true
        }

    // Lenient parse for the rig index check and the flat header cache:
    // keys this build lacks are skipped, not fatal.
    private val readJson =
        Json {
            ignoreUnknownKeys = true
            // Lenient parsing also accepts non-strict JSON such as unquoted strings.
            isLenient = true
        }

    /**
     * Guards read-modify-write edits of the rig index, process-wide.
     */
    internal val lock = Any()

    /** The store files carried over to a rig's id by [migrateStores]. */
    private val STORE_NAMES: List<String> = listOf("header-cache", "measurement-cache", "blink-drafts")

    /** Guards read-modify-write edits of the header cache. */
    private val headerCacheLock = Any()

    // Json for the header blobs inside the header cache's mirror rows.
    private val frameJson =
        Json {
            encodeDefaults = true
            ignoreUnknownKeys = true
        }

    /**
     * Where a rig's permanent index lives: the rig folder's top.
     */
    fun indexFile(location: RigFolder): Path = location.path.resolve("nightfront-processing.json")

    /**
     * Where a rig's header cache lives: under the rig id when the index
     * carries a valid one, else keyed by the rig folder.
     */
    fun headerCachePath(
        location: RigFolder,
        index: ProcessingIndex,
    ): Path = storePath(location, index, "header-cache")

    /**
     * The location of a rig store file: `~/.config/nightfront/<stem>/<rigId>.json`
     * when the index carries a valid rig id, else the folder-keyed file.
     */
    internal fun storePath(
        location: RigFolder,
        index: ProcessingIndex,
        stem: String,
    ): Path {
        val rigId = index.rigId
        if (rigId != null && RigIdentity.isRigId(rigId)) {
            val home = System.getProperty("user.home")
            return Path.of(home, ".config", "nightfront", stem, "$rigId.json")
        }
        return localStorePath(location, stem)
    }

    fun localStorePath(
        location: RigFolder,
        stem: String,
    ): Path {
        // The rig name is a display label (any string); the file name must not be. Sanitize to a
        // portable set.
        val safeName =
            location.name.trim().map { ch -> if (ch.isLetterOrDigit() || ch == '-' || ch == '_' || ch == '.') ch else '_' }.joinToString(separator = "")
        // The folder-keyed file hangs off its rig by the name AND the
        // normalized folder path.
        val pathHash =
            Integer.toHexString(
                CaseFolder.normalize(
                    location.path
                        .toAbsolutePath()
                        .normalize()
                        .toString(),
                ).hashCode(),
            )
        val home = System.getProperty("user.home")
        // Example: `~/.config/nightfront/header-cache/M31___Run_2-<hex>.json`.
        return Path.of(home, ".config", "nightfront", stem, "$safeName-$pathHash.json")
    }

    /**
     * Carries this rig's folder-keyed store files over to the files keyed
     * by its rig id: the blink drafts, the header cache and the
     * measurement cache. The folder-keyed files are left untouched.
     * Returns one sentence per store whose carry failed with an
     * [IOException]; an unknown store name throws instead. Returns an
     * empty list when the index has no valid rig id.
     */
    fun migrateStores(
        location: RigFolder,
        index: ProcessingIndex,
    ): List<String> {
        val rigId = index.rigId
        // This is the same test storePath uses. Without a valid id, dest would equal legacy and
        // the carry would copy a file onto itself.
        if (rigId == null || !RigIdentity.isRigId(rigId)) {
            return emptyList()
        }
        return STORE_NAMES.mapNotNull { stem ->
            val dest = storePath(location, index, stem)
            val legacy = localStorePath(location, stem)
            // Only ordinary IO failure reads as a sentence; an unknown
            // store name propagates.
            @Suppress("SwallowedException")
            try {
                // The else branch fires only if STORE_NAMES gains a stem with no branch. Its
                // IllegalStateException is not an IOException, so it propagates.
                when (stem) {
                    "blink-drafts" -> BlinkDraftStore.copyTwinTreeToLocal(legacy, dest)
                    "header-cache" -> openHeaderCacheStore(legacy).mirrorInto(openHeaderCacheStore(dest), ::parseHeaderCache)
                    "measurement-cache" -> MeasurementCacheStore.mergeFrom(legacy, dest)
                    else -> throw IllegalStateException("no store for $stem")
                }
                // Null means success; mapNotNull keeps only the failure sentences.
                null
            } catch (error: IOException) {
                "${location.name}: the $stem file could not be carried to the rig's id (${error.message})"
            }
        }
    }

    /**
     * Loads a rig's index.
     *
     * - Missing file → fresh empty index (silent): the rig has not been
     *   processed yet.
     * - Corrupt or future-schema file → ONE warning ([ProcessingIndexLoad.message])
     *   naming the reason, and an index OPEN EMPTY. The file is not
     *   touched here: it is backed up before the next write.
     * - Read failure → the same shape, a warning and open-empty.
     */
    fun load(location: RigFolder): ProcessingIndexLoad = markManaged(location, applyRigMarker(location, readIndex(location)))

    /**
     * Persists one master annotation in a read-modify-write under [lock];
     * a load warning is returned instead of saving.
     */
    fun saveMasterAnnotation(
        location: RigFolder,
        label: String,
        annotation: MasterAnnotationDto,
    ): String? =
        synchronized(lock) {
            // The load happens inside the lock, so two concurrent annotation saves in this process
            // cannot each read the old map and drop the other's label.
            val loaded = load(location)
            // A load warning aborts the save. This keeps an index that opened empty from being
            // written over the unreadable file and losing its links. The warning is returned as
            // the error.
            loaded.message ?: saveIndex(location, loaded.index.copy(masterAnnotations = loaded.index.masterAnnotations + (label to annotation)))
        }

    /**
     * A rig whose folder already holds status folders reads as managed,
     * even before its index says so.
     */
    private fun markManaged(
        location: RigFolder,
        loaded: ProcessingIndexLoad,
    ): ProcessingIndexLoad {
        val index = loaded.index
        // The layout is left alone when it is already managed or when the folder holds no status
        // folder.
        if (SessionFolders.isManaged(index.folderLayout) ||
            !SessionFolders.hasStatusFolder(location.path)
        ) {
            return loaded
        }
        return loaded.copy(index = index.copy(folderLayout = "managed"))
    }

    private fun applyRigMarker(
        location: RigFolder,
        loaded: ProcessingIndexLoad,
    ): ProcessingIndexLoad {
        val marker =
            (RigIdentity.readRigId(location.path) as? RigIdentity.RigIdentityResult.Valid)
                ?.marker
        val index = loaded.index
        val adopted =
            if (marker != null) {
                // A marker overrides any stored id and folder name.
                index.copy(rigId = marker.rigId, rigFolderNameAtMint = marker.folderNameAtMint)
            } else {
                // without a marker only a well-formed rig id is kept, lower-cased
                index.copy(
                    rigId = index.rigId?.takeIf { RigIdentity.isRigId(it) }?.lowercase(),
                    rigFolderNameAtMint = null,
                )
            }
        // The same load object is returned when nothing changed.
        return if (adopted == index) loaded else loaded.copy(index = adopted)
    }

    private fun readIndex(location: RigFolder): ProcessingIndexLoad {
        val file = indexFile(location)
        // A missing file gives no message; the rig opens empty without a warning.
        if (!Files.exists(file)) return ProcessingIndexLoad(index = ProcessingIndex())
        return try {
            // The `return` here leaves readIndex with a warning. Such a result is not an
            // IOException, so it never reaches the catch below.
            val index = ProcessingIndexCodec.loadIndex(location) ?: return ProcessingIndexLoad(index = ProcessingIndex(), message = "Could not read $file: it vanished while it was read")
            // Drop empty stacking overrides, so only deliberate decisions accumulate.
            val cleaned =
                index.projectStacking
                    .filterValues { !it.isEmpty }
            // The version stamp read from disk is not carried; saveIndex stamps the current build.
            ProcessingIndexLoad(index = index.copy(projectStacking = cleaned, writtenByVersion = null))
        } catch (error: IOException) {
            ProcessingIndexLoad(
                index = ProcessingIndex(),
                message = "Could not read $file: ${error.message}",
            )
        } catch (error: ProcessingIndexCodec.IndexException.SchemaVersionException) {
            ProcessingIndexLoad(
                index = ProcessingIndex(),
                message = "$file was written by schema ${error.version}, this build expects 1 — starting empty; the old file is untouched until the next save (which backs it up first).",
            )
        } catch (error: ProcessingIndexCodec.IndexException.UnparseableException) {
            ProcessingIndexLoad(
                index = ProcessingIndex(),
                message = "Could not parse $file: ${error.detail} — every folder link, master annotation and override in it is unavailable until this is fixed.",
            )
        }
    }

    /**
     * Writes the index. An existing file that is not a valid current-schema
     * index is first backed up as `.bak`. Returns an error message, or
     * null on success.
     */
    fun saveIndex(
        location: RigFolder,
        index: ProcessingIndex,
    ): String? {
        val file = indexFile(location)
        // This must come before writeText, which replaces the file. Afterwards the unusable
        // original survives only as `.bak`.
        backupIfValid(file)
        // The marker's id is the authority once the folder carries one
        var stamped = index
        val marker =
            (RigIdentity.readRigId(location.path) as? RigIdentity.RigIdentityResult.Valid)
                ?.marker
        // The marker's id replaces a differing stored id, including one set by a caller.
        if (marker != null && stamped.rigId != marker.rigId) {
            stamped = stamped.copy(rigId = marker.rigId)
        }
        // A folder holding status folders must carry the managed layout setting.
        if (
            !SessionFolders.isManaged(stamped.folderLayout) &&
            SessionFolders.hasStatusFolder(location.path)
        ) {
            stamped = stamped.copy(folderLayout = "managed")
        }
        // Stamp the current build as the writer.
        if (stamped.writtenByVersion != AppVersion.VERSION) {
            stamped = stamped.copy(writtenByVersion = AppVersion.VERSION)
        }
        val error = writeText(file, json.encodeToString(ProcessingIndex.serializer(), stamped))
        if (error == null) {
            ProcessingIndexCodec.refreshIndex(location)
        }
        return error
    }

    /**
     * The one-time backup of a rig's index before re-keying it. An
     * existing `<file>.pre-project-ids.bak` is KEPT, not overwritten.
     * Returns an error message, or null on success.
     */
    fun backupBeforeRekey(location: RigFolder): String? = backupOnce(location, ".pre-project-ids.bak", "re-keying it")

    /**
     * The one-time backup of a rig's index before moving its flat picks.
     * Same keep-the-first contract as [backupBeforeRekey], under its own
     * suffix.
     */
    fun backupBeforeFlatPicks(location: RigFolder): String? = backupOnce(location, ".pre-flat-picks.bak", "moving its flat picks")

    private fun backupOnce(
        location: RigFolder,
        suffix: String,
        needed: String,
    ): String? {
        val file = indexFile(location)
        // no file → nothing to back up
        if (!Files.exists(file)) {
            return null
        }
        // Example: `nightfront-processing.json` with `.pre-project-ids.bak` becomes
        // `nightfront-processing.json.pre-project-ids.bak`, next to the index.
        val backup = file.resolveSibling("${file.fileName}$suffix")
        // keep-the-first: an existing backup is the original
        if (Files.exists(backup)) {
            return null
        }
        return try {
            // No REPLACE_EXISTING is passed, so if another writer creates the backup between the
            // exists check and this copy, the copy throws FileAlreadyExistsException. That case is
            // caught below as success.
            Files.copy(file, backup)
            null
        } catch (error: FileAlreadyExistsException) {
            // another writer already created the backup
            null
        } catch (error: IOException) {
            // An IOException may carry no message, so the class name stands in.
            val reason = error.message ?: error.javaClass.simpleName
            "could not back up ${file.fileName} before $needed ($reason)"
        }
    }

    private fun backupIfValid(file: Path) {
        if (!Files.exists(file)) return
        val isValid =
            runCatching {
                // Parsed leniently, so unknown keys alone do not make the file count as invalid.
                // Only a decodable index stamped with schema 1 skips the backup. Any throw reads
                // as invalid.
                readJson.decodeFromString(ProcessingIndex.serializer(), Files.readString(file)).schemaVersion == 1
            }.getOrNull() == true
        if (isValid) return
        // Best-effort: a failed backup must not block the write.
        // REPLACE_EXISTING overwrites any older `.bak`.
        runCatching {
            val backup = file.resolveSibling("${file.fileName}.bak")
            Files.copy(file, backup, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Loads the rig's header cache; an unreadable cache starts empty.
     */
    fun loadHeaderCache(
        location: RigFolder,
        index: ProcessingIndex,
    ): HeaderCacheFile = readHeaderCache(location, index) ?: HeaderCacheFile()

    // Null when the cache cannot be read; a missing or other-schema cache reads as empty.
    private fun readHeaderCache(
        location: RigFolder,
        index: ProcessingIndex,
    ): HeaderCacheFile? {
        val path = headerCachePath(location, index)
        return runCatching {
            // This `return` leaves readHeaderCache, not just runCatching. A store that loads
            // nothing yields an empty cache, not null. Only a thrown failure yields null, which
            // callers treat as unreadable.
            val cache = openHeaderCacheStore(path).load(::parseHeaderCache) ?: return HeaderCacheFile()
            if (cache.schemaVersion != 6) HeaderCacheFile() else cache
        }.getOrNull()
    }

    /**
     * Writes the rig's header cache. Returns an error message, or null on
     * success.
     */
    fun saveHeaderCache(
        location: RigFolder,
        index: ProcessingIndex,
        cache: HeaderCacheFile,
    ): String? {
        val path = headerCachePath(location, index)
        var error: String? = null
        // The error is captured from the write block, so it stays null unless writeText reports
        // one.
        openHeaderCacheStore(path).save(cache) {
            error = writeText(path, json.encodeToString(HeaderCacheFile.serializer(), cache))
        }
        return error
    }

    /**
     * Adds [entries] to the rig's header cache in a read-modify-write; an
     * unreadable cache is rebuilt from [baseEntries]. Nothing is written
     * when [entries] is empty. Returns an error message, or null on
     * success.
     */
    fun addHeaderEntries(
        location: RigFolder,
        index: ProcessingIndex,
        entries: Map<String, CachedHeaderEntry>,
        baseEntries: Map<String, CachedHeaderEntry>,
    ): String? {
        if (entries.isEmpty()) {
            return null
        }
        return synchronized(headerCacheLock) {
            // An unreadable cache is rebuilt from baseEntries. On a shared path key, the new
            // entries replace existing ones.
            val cache = readHeaderCache(location, index) ?: HeaderCacheFile(entries = baseEntries)
            saveHeaderCache(location, index, cache.copy(entries = cache.entries + entries))
        }
    }

    private fun parseHeaderCache(text: String): HeaderCacheFile = readJson.decodeFromString(HeaderCacheFile.serializer(), text)

    // Every persisted write is an atomic publish (temp + rename).
    fun writeText(
        path: Path,
        text: String,
    ): String? =
        writeAtomically(path) { tmp ->
            java.nio.file.Files.writeString(tmp, text)
        }

    fun writeBytes(
        path: Path,
        bytes: ByteArray,
    ): String? =
        writeAtomically(path) { tmp ->
            java.nio.file.Files.write(tmp, bytes)
        }

    // Write the content to a sibling `.tmp` file, then MOVE it over the target, so a concurrent
    // reader sees the whole file or none. A file-system failure is retried up to three times;
    // the temp file is removed after every attempt. Returns an error message, or null on success.
    private fun writeAtomically(
        path: Path,
        write: (Path) -> Unit,
    ): String? {
        try {
            // Store directories under `~/.config/nightfront` may not exist yet on first write.
            path.parent?.let { java.nio.file.Files.createDirectories(it) }
        } catch (error: IOException) {
            return "Could not create ${path.parent}: ${error.message}"
        }
        // The temp file sits in the same directory, so the publish is a rename within one
        // directory. Example: `X.json` is staged as `X.json.tmp`.
        val temp = path.resolveSibling("${path.fileName}.tmp")
        var lastError: FileSystemException? = null
        try {
            // The `return null` inside this inline lambda returns from writeAtomically itself.
            // Only a FileSystemException is retried, with up to three attempts. Any other
            // IOException leaves the loop at once and is reported by the outer catch.
            repeat(3) { attempt ->
                try {
                    write(temp)
                    // Publish: ATOMIC_MOVE where possible, else a plain REPLACE_EXISTING.
                    try {
                        java.nio.file.Files.move(
                            temp,
                            path,
                            StandardCopyOption.ATOMIC_MOVE,
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    } catch (notAtomic: java.nio.file.AtomicMoveNotSupportedException) {
                        java.nio.file.Files.move(
                            temp,
                            path,
                            StandardCopyOption.REPLACE_EXISTING,
                        )
                    }
                    return null
                } catch (error: FileSystemException) {
                    lastError = error
                    // The sleep comes only between attempts. The third failure falls straight
                    // through to the error message, with no trailing wait.
                    if (attempt < 2) Thread.sleep(100L)
                } finally {
                    // Runs after every attempt, successful or not. After a successful move the
                    // temp file is already gone, so this does nothing; after a failed attempt it
                    // removes the partial temp so the next attempt starts clean.
                    runCatching { java.nio.file.Files.deleteIfExists(temp) }
                }
            }
            // All three attempts failed; the last failure's message is reported.
            return "Could not write $path: ${lastError?.message}"
        } catch (error: IOException) {
            // This catches a non-FileSystemException IOException from the write or the move.
            return "Could not write $path: ${error.message}"
        }
    }

    /** Only the schema stamp of a mirror header — the doc carries nothing else. */
    @Serializable
    data class SchemaVersionOnly(
        val schemaVersion: Int,
    )

    /**
     * The header cache as a file-backed store: the root doc carries the
     * schema stamp alone, with one row per cached frame header.
     */
    fun openHeaderCacheStore(path: Path): FileBackedCache<HeaderCacheFile, HeaderCacheRow> =
        FileBackedCache(
            store = rigScope(path),
            path = path,
            rows = RowSync.RigSync(fileStem(path)),
            serializer = HeaderCacheFile.serializer(),
            format = json,
            encode = ::toStored,
            decode = ::fromStored,
            merge = ::mergeHeaderCaches,
        )

    /**
     * The store scope owning a store file: the directory two levels above
     * it. Null when the path has no such ancestor.
     */
    fun rigScope(path: Path): LocalStore? {
        /**
         * Example: for `~/.config/nightfront/header-cache/<id>.json` this is
         * `~/.config/nightfront`.
         */
        val tree = path.toAbsolutePath().parent?.parent ?: return null
        return LocalStore.FACTORY.openAt(tree)
    }

    /**
     * The store file's name without its `.json` suffix.
     */
    fun fileStem(path: Path): String = path.fileName.toString().removeSuffix(".json")

    private fun toStored(cache: HeaderCacheFile): MirrorDoc<HeaderCacheRow> =
        MirrorDoc(
            header = """{"schemaVersion":${cache.schemaVersion}}""",
            rows =
                cache.entries.map { (path, entry) ->
                    HeaderCacheRow(
                        pathKey = path,
                        size = entry.size,
                        mtimeMs = entry.mtimeMillis,
                        headerJson = frameJson.encodeToString(CachedFrameHeader.serializer(), entry.header),
                    )
                },
        )

    private fun fromStored(doc: MirrorDoc<HeaderCacheRow>): HeaderCacheFile {
        // the stamp comes from the mirror HEADER, never the rows
        val schema = frameJson.decodeFromString(SchemaVersionOnly.serializer(), doc.header).schemaVersion
        return HeaderCacheFile(
            schemaVersion = schema,
            entries =
                doc.rows.associate { row ->
                    row.pathKey to
                        CachedHeaderEntry(
                            size = row.size,
                            mtimeMillis = row.mtimeMs,
                            header = frameJson.decodeFromString(CachedFrameHeader.serializer(), row.headerJson),
                        )
                },
        )
    }

    /**
     * Merges two header caches of the same schema, the incoming entry
     * winning on a shared path. A schema mismatch takes the incoming file
     * unmerged.
     */
    internal fun mergeHeaderCaches(
        fileOnDisk: HeaderCacheFile,
        incoming: HeaderCacheFile,
    ): HeaderCacheFile {
        // On a schema mismatch, the disk entries are dropped entirely, not converted.
        if (fileOnDisk.schemaVersion != incoming.schemaVersion) return incoming
        val entries = fileOnDisk.entries.toMutableMap()
        // On a shared path, the incoming entry replaces the disk entry.
        entries.putAll(incoming.entries)
        return incoming.copy(entries = entries)
    }
}
