package com.taldarix.nightfront.store

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.io.path.nameWithoutExtension
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object SharedStore2 {

    /** A store's id: a letter or digit followed by up to 63 letters, digits
        or dashes. Only names of this shape are ever treated as store ids. */
    private val STORE_ID_PATTERN = Regex("[A-Za-z0-9][A-Za-z0-9-]{0,63}")

    /** Memoized [StoreKey] per data-dir|config-path pair, so repeat calls skip
        the JSON parse; an entry is valid only while the stamps of the config
        and of the sibling config it names still match. */
    private val ownerships = ConcurrentHashMap<String, CacheEntry>()

    /** Store ids claimed by the configs of a folder, keyed by the folder and
        then by each config's path. */
    private val storeIdsByDir = ConcurrentHashMap<Path, Map<Path, String>>()

    /** Folders whose claimed ids are being scanned on the worker. */
    private val pendingScans: MutableSet<Path> = ConcurrentHashMap.newKeySet()

    /** A single path segment: no slash or backslash. */
    private val FILE_NAME_PATTERN = Regex("[^/\\\\]+")

    /** A random (version 4) UUID id. */
    fun randomId(): String = UUID.randomUUID().toString()

    /** A random uuid8 id: [java.util.UUID.randomUUID] with its version
        nibble set to 8; the variant bits stay RFC 4122 `10`. */
    fun randomVersion8Id(): String {
        // The version nibble is bits 12-15 of the high word. Clearing them and OR-ing 0x8000 sets
        // it to 8, and the low word keeps the variant bits randomUUID set.
        val r = java.util.UUID.randomUUID()
        return java.util.UUID(
            (r.mostSignificantBits and 0xF000L.inv()) or 0x8000L,
            r.leastSignificantBits,
        ).toString()
    }

    /** True when [s] is a canonical UUID of version 8, or of version 3 (the
        copy ids minted by [deriveCopyId]). */
    fun isUuid(s: String): Boolean {
        // UUID.fromString also accepts forms that are not canonical. Comparing its output with the
        // lowercased input rejects those, and it still accepts uppercase hex.
        val u = runCatching { java.util.UUID.fromString(s) }.getOrNull() ?: return false
        if (u.toString() != s.lowercase(Locale.ROOT)) return false
        // Version 4 ids from randomId are not accepted here.
        return u.version() == 8 || u.version() == 3
    }

    /** True when [s] is a well-formed store id ([STORE_ID_PATTERN]). Looser
        than [isUuid]. */
    /** An id that is a file's stem rather than a generated UUID. */
    fun isStemId(id: String): Boolean = !isUuid(id)

    fun isWellFormedId(s: String?): Boolean = s != null && STORE_ID_PATTERN.matches(s)

    /** The deterministic id for the divergent copy of [id] under [stem]: a
        name-based v3 UUID over "nightfront-store-copy|<id>|<normalized stem>". */
    fun deriveCopyId(id: String, stem: String): String {
        // The stem is normalized first, so stems that normalize alike give the same copy id. The
        // same id and stem always yield the same UUID.
        val bytes = "nightfront-store-copy|$id|${StoreKey.normalize(stem)}".toByteArray(Charsets.UTF_8)
        return java.util.UUID.nameUUIDFromBytes(bytes).toString()
    }

    /** The key for the config [file]: the id it declares (or a copy id when
        the sibling config it names declares the same id), else the first
        unclaimed candidate in [dataDir]'s `stores` folder, else the file's
        own stem, unclaimed.

        @return the file's [StoreKey], or null when the file has no parent
            folder, cannot be read, or the sibling config it names cannot be read
     */
    internal fun ownershipOf(file: Path, dataDir: Path = AppDirs.dataDir()): StoreKey? {
        val abs = file.toAbsolutePath().normalize()
        val folderOwn = abs.parent ?: return null
        val stem = abs.nameWithoutExtension
        val stamp = FileStamp.read(abs)
        // The data dir is part of the key because the candidates, and so the chosen key, depend on
        // it.
        val cacheKey = "$dataDir|$abs"
        ownerships[cacheKey]?.let { cached ->
            if (cached.stamp == stamp && cached.cfgStamp == cached.cfgFile?.let { FileStamp.read(it) }) return cached.key
        }

        // An unreadable config returns null before anything is cached, so the next call reads it
        // again.
        val cfg = when (val lookup = readStoreFile(abs)) {
            is StoreLookup.Found -> lookup
            StoreLookup.None -> null
            StoreLookup.Unreadable -> return null
        }
        // Only a single path segment that differs from this file's own stem is resolved, so the
        // sibling stays inside folderOwn.
        val cfgFile = cfg?.stem
            ?.takeIf { StoreKey.normalize(it) != StoreKey.normalize(stem) && FILE_NAME_PATTERN.matches(it) }
            ?.let { configPath(folderOwn, it) }
        val cfgStamp = cfgFile?.let { FileStamp.read(it) }
        // A named sibling that has a stamp but cannot be read makes the whole lookup null, with
        // nothing cached.
        if (cfgFile != null && cfgStamp != null && readStoreFile(cfgFile, quiet = true) == StoreLookup.Unreadable) return null

        val key: StoreKey
        if (cfg != null) {
            // When the named sibling does not share the id, the declared id is used as is.
            key = keyFromConfig(folderOwn, abs, stem, cfg)
                ?: StoreKey(folderOwn, cfg.id, stem, true)
        } else {
            val options = collectStoreCandidates(folderOwn, stem, dataDir)
            // The claimed set is only needed when there is a candidate to check.
            val fresh = if (options.isNotEmpty()) {
                // On a foreground cache miss the claimed set is null, and firstUnclaimed then
                // accepts the first candidate.
                firstUnclaimed(folderOwn, options, claimedIdsFor(folderOwn, abs, dataDir))
            } else {
                null
            }
            key = if (fresh != null) {
                StoreKey(folderOwn, fresh, stem, true)
            } else {
                // This is the last resort: the stem keys the store and is marked unclaimed.
                StoreKey(folderOwn, stem, stem, false)
            }
        }
        val entry = CacheEntry(stamp, cfgFile, cfgStamp, key)
        // Keep an entry another caller stored for the same stamps.
        return ownerships.compute(cacheKey) { _, existing ->
            if (existing != null && existing.stamp == stamp && existing.cfgFile == cfgFile && existing.cfgStamp == cfgStamp) {
                existing
            } else {
                entry
            }
        }!!.key
    }

    /** The ids claimed by the other configs beside [file]. On the foreground
        thread only the cached set is returned; on a miss a scan is queued on
        the worker and null is returned. */
    private fun claimedIdsFor(folder: Path, file: Path, dataDir: Path): Set<String>? {
        // Off the foreground thread the disk is read directly. A failure yields null, which counts
        // as nothing claimed.
        if (!StoreWorker.onForegroundThread()) {
            return runCatching { idsAlongside(folder, file) }.getOrNull()
        }
        cachedIdsAlongside(folder, file)?.let { return it }
        val dir = folder.toAbsolutePath().normalize()
        // add is false while a scan is queued, so each folder has at most one pending scan.
        if (pendingScans.add(dir)) {
            StoreWorker.submit {
                try {
                    // Another path may have filled the cache since the scan was queued.
                    if (!storeIdsByDir.containsKey(dir)) refreshClaims(file, dataDir)
                } finally {
                    // Removed in finally so a failed scan does not block later ones.
                    pendingScans.remove(dir)
                }
            }
        }
        return null
    }

    /** Scans the claimed ids beside [file] when it declares no store id and
        there are candidates for it in [dataDir]. Failures are logged. */
    fun refreshClaims(file: Path, dataDir: Path = AppDirs.dataDir()) {
        runCatching {
            val abs = file.toAbsolutePath().normalize()
            val folderOwn = abs.parent ?: return
            // Only a config that declares no id needs the claims. Found and Unreadable both stop
            // here.
            if (readStoreFile(abs, quiet = true) != StoreLookup.None) return
            if (collectStoreCandidates(folderOwn, abs.nameWithoutExtension, dataDir).isNotEmpty()) {
                scanConfigStoreIds(folderOwn)
            }
        }.onFailure {
            AppDirs.logger().invoke("shared store: could not read the store ids claimed beside ${file.fileName}: $it")
        }
    }

    /** The cached ids claimed by the configs of [folder] other than [file],
        or null when the folder has not been scanned. */
    fun cachedIdsAlongside(folder: Path, file: Path): Set<String>? {
        val ids = storeIdsByDir[folder.toAbsolutePath().normalize()] ?: return null
        val own = siblingPath(folder, file)
        return ids.filterKeys { it != own }.values.toSet()
    }

    /** Records [id] as the store id claimed by the config [file] in the cached
        claims of its folder, if that folder has been scanned. */
    fun rememberStore(file: Path, id: String) {
        val abs = file.toAbsolutePath().normalize()
        val folderOwn = abs.parent ?: return
        // computeIfPresent leaves an unscanned folder unscanned, so the next lookup scans the
        // whole folder instead of trusting a one-entry map. The id is normalized to match what
        // scans store.
        storeIdsByDir.computeIfPresent(folderOwn) { _, ids -> ids + (siblingPath(folderOwn, abs) to StoreKey.normalize(id)) }
    }

    /** Marks the config [file] as gone: its cached ownership is dropped and the store id it
        claimed no longer counts as claimed in its folder's cached claims. */
    fun markSuperseded(file: Path) {
        val abs = file.toAbsolutePath().normalize()
        ownerships.keys.removeIf { it.endsWith("|$abs") }
        val folderOwn = abs.parent ?: return
        storeIdsByDir.computeIfPresent(folderOwn) { _, ids -> ids - siblingPath(folderOwn, abs) }
    }

    /** [file]'s name resolved in [folder], absolute and normalized. */
    private fun siblingPath(folder: Path, file: Path): Path =
        folder.resolve(file.fileName.toString()).toAbsolutePath().normalize()

    private fun configPath(folder: Path, stem: String): Path = folder.resolve("$stem.json")

    /** The copy key for [cfg] when it names another config stem whose file
        declares the same id: a v3 copy id under [stem], with the named
        sibling's key as its predecessor. Null otherwise. */
    private fun keyFromConfig(
        folder: Path,
        file: Path,
        stem: String,
        cfg: StoreLookup.Found,
    ): StoreKey? {
        val fromStem = cfg.stem
            ?.takeIf { StoreKey.normalize(it) != StoreKey.normalize(stem) && FILE_NAME_PATTERN.matches(it) }
            ?: return null
        val prevailingConfig = configPath(folder, fromStem).takeIf { Files.isRegularFile(it) } ?: return null
        // A config that names its own file is not a copy.
        if (prevailingConfig.toAbsolutePath().normalize() == file.toAbsolutePath().normalize()) return null
        val prevailing = readStoreFile(prevailingConfig, quiet = true) as? StoreLookup.Found
        // An unreadable or id-less sibling gives null here, which never equals cfg.id.
        if (prevailing?.id != cfg.id) return null
        val y0 = StoreKey(folder, cfg.id, fromStem, true)
        return StoreKey(folder, deriveCopyId(cfg.id, stem), stem, true, y0)
    }

    /** What reading a config's identity found. */
    sealed interface StoreLookup {
        /** The config declared an identity. [stem] is the config's own
            original stem (null when it has none). */
        class Found(val id: String, val stem: String?) : StoreLookup

        /** Missing, or declared no well-formed id. */
        data object None : StoreLookup

        /** Could not be read or parsed. */
        data object Unreadable : StoreLookup
    }

    /** Reads the `storeId` and optional `storeIdStem` of the config [file].
        Warnings are logged unless [quiet]. */
    fun readStoreFile(file: Path, quiet: Boolean = false): StoreLookup {
        val text = try {
            Files.readString(file)
        } catch (_: NoSuchFileException) {
            // A missing file is None, not Unreadable, so a config not yet written still gets a
            // key.
            return StoreLookup.None
        } catch (e: Exception) {
            if (!quiet) AppDirs.logger().invoke("shared store: could not read $file for its store id: $e")
            return StoreLookup.Unreadable
        }
        // A file that is not a JSON object is unreadable too.
        val parsed = runCatching {
            // A leading BOM is dropped before parsing. Valid JSON that is not an object also
            // becomes null.
            Json.parseToJsonElement(text.removePrefix("\ufeff")) as? JsonObject
        }.getOrNull()
        if (parsed == null) {
            if (!quiet) AppDirs.logger().invoke("shared store: $file did not parse; its rows are not kept this time")
            return StoreLookup.Unreadable
        }
        // A missing storeId, a JSON null, or an array or object all mean no declared id.
        val stored = (parsed["storeId"] as? JsonPrimitive)?.contentOrNull ?: return StoreLookup.None
        if (!isWellFormedId(stored)) {
            if (!quiet) AppDirs.logger().invoke("shared store: $file states a store id ($stored) that is not one; its name keys the store")
            return StoreLookup.None
        }
        // A blank stem counts as absent.
        val stem = (parsed["storeIdStem"] as? JsonPrimitive)?.contentOrNull?.takeIf { it.isNotBlank() }
        return StoreLookup.Found(stored, stem)
    }

    fun chooseFreeId(
        folder: Path,
        stem: String,
        dataDir: Path = AppDirs.dataDir(),
        claimed: Set<String>? = null,
    ): String? =
        firstUnclaimed(folder, collectStoreCandidates(folder, stem, dataDir), claimed)

    /** The first of [options], newest first and each followed to its latest
        successor, whose id is not already [claimed]. */
    private fun firstUnclaimed(
        folder: Path,
        options: List<Pair<String, Long>>,
        claimed: Set<String>?,
    ): String? = options.sortedWith(compareByDescending { it.second }).asSequence()
        .map { latestSuccessor(folder, it.first) }
        .firstOrNull { claimed == null || StoreKey.normalize(it) !in claimed }

    /** Follows the `superseded-by-` markers from [id] until none is left or
        an id repeats. */
    fun latestSuccessor(folder: Path, id: String): String {
        var current = id
        val seen = hashSetOf(StoreKey.normalize(id))
        while (true) {
            val next = findSupersedingId(folder, current) ?: return current
            // The seen set stops cycles. With a→b→a, the result is b.
            if (!seen.add(StoreKey.normalize(next))) return current
            current = next
        }
    }

    /** The smallest well-formed UUID named by a `superseded-by-<id>` entry in
        [id]'s `.nightfront` folder under [folder], other than [id] itself. */
    fun findSupersedingId(folder: Path, id: String): String? {
        // Checking the form first keeps id to one path segment before it is resolved.
        if (!isWellFormedId(id)) return null
        val vault = folder.toAbsolutePath().normalize().resolve(".nightfront").resolve(id)
        if (!Files.isDirectory(vault)) return null
        return try {
            // use closes the directory stream.
            Files.list(vault).use { entries ->
                entries.map { it.fileName.toString() }
                    .filter { it.startsWith("superseded-by-") }
                    .toList()
            }.map { it.removePrefix("superseded-by-") }
                .filter { isWellFormedId(it) && isUuid(it) && StoreKey.normalize(it) != StoreKey.normalize(id) }
                .minOrNull()
        } catch (e: Exception) {
            AppDirs.logger().invoke("shared store: could not list $vault for the id that replaced it: $e")
            null
        }
    }

    /** Every well-formed store id in [dataDir]'s `stores` folder whose dir name
        ends with [folder]'s hash and whose `config_stem` meta matches [stem],
        paired with the newest `lastModifiedTime` (ms) of its `.db` files. A
        dir stamped `retired-into`, or whose id equals the stem, is skipped. */
    fun collectStoreCandidates(
        folder: Path,
        stem: String,
        dataDir: Path = AppDirs.dataDir(),
    ): List<Pair<String, Long>> {
        val stores = dataDir.resolve("stores")
        if (!Files.isDirectory(stores)) return emptyList()
        // Store dirs end in "-" plus the hash of this folder's path. Dirs of other folders are
        // ignored.
        val dirSuffix = "-" + StoreKey.shortHash(folder.toAbsolutePath().normalize())
        val normalStem = StoreKey.normalize(stem)
        return try {
            val entries: List<Path> = Files.list(stores).use { dirs ->
                dirs.filter { Files.isDirectory(it) && it.fileName.toString().endsWith(dirSuffix) }.toList()
            }
            val result = mutableListOf<Pair<String, Long>>()
            for (entry in entries) {
                if (Files.exists(entry.resolve("retired-into"))) continue
                val dbFiles = RetentionPlan.keptDatastores()
                    .map { entry.resolve("$it.db") }
                    .filter { Files.isRegularFile(it) }
                // The first database whose meta can be read speaks for the dir.
                val meta = dbFiles.firstNotNullOfOrNull { file ->
                    runCatching { SyncStore.openWritable(file).use { SyncStore.readStoreMeta(it) } }.getOrNull()
                } ?: continue
                val persistedId = meta["store_id"] ?: continue
                val metaStem = meta["config_stem"] ?: ""
                // An id equal to the stem is skipped, so the stem fallback never comes back as a
                // candidate.
                if (StoreKey.normalize(metaStem) != normalStem || StoreKey.normalize(persistedId) == normalStem) continue
                if (!isWellFormedId(persistedId)) continue
                val mtime = dbFiles.maxOf { Files.getLastModifiedTime(it).toMillis() }
                result.add(persistedId to mtime)
            }
            result
        } catch (e: Exception) {
            // Any exception outside the per-database runCatching drops every candidate, not just
            // the one dir.
            AppDirs.logger().invoke("shared store: could not look for a store id in $stores: $e")
            emptyList()
        }
    }

    /** Ids claimed by the configs of [folder] other than [file], read from
        disk.

        @return the set of store ids owned by other configs under [folder]
     */
    fun idsAlongside(folder: Path, file: Path): Set<String> {
        val own = siblingPath(folder, file)
        return scanConfigStoreIds(folder).filterKeys { it != own }.values.toSet()
    }

    /** Reads the store id of every `.json` config in [folder] and caches the
        result. A config whose stem is `<other>.<suffix>` beside an `<other>`
        config is skipped. On a listing failure the cached map (or an empty
        one) is returned. */
    private fun scanConfigStoreIds(folder: Path): Map<Path, String> {
        val dir = folder.toAbsolutePath().normalize()
        val entries: List<Path> = try {
            Files.list(folder).use { files ->
                files.filter { Files.isRegularFile(it) && it.fileName.toString().endsWith(".json", ignoreCase = true) }
                    .toList()
            }
        } catch (e: Exception) {
            AppDirs.logger().invoke("shared store: could not list $folder for its configs' store ids: $e")
            // On a listing failure an earlier result is kept. Otherwise an empty map marks the
            // folder as scanned.
            return storeIdsByDir.computeIfAbsent(dir) { emptyMap() }
        }
        // dropLast(5) strips ".json", whose case was matched loosely above.
        val stems = entries.map { StoreKey.normalize(it.fileName.toString().dropLast(5)) }.toSet()
        val ids = HashMap<Path, String>()
        for (entry in entries) {
            val configPath = entry.toAbsolutePath().normalize()
            val fileStem = StoreKey.normalize(entry.fileName.toString().dropLast(5))
            // For example, "app.local.json" beside "app.json" is skipped, because "app.local" cut
            // at its first dot gives "app".
            if (fileStem.contains('.') && stems.contains(fileStem.substringBefore('.'))) continue
            val text = runCatching { Files.readString(configPath) }.getOrNull()
            // A cheap text check skips parsing configs that cannot declare a storeId.
            if (text == null || !text.contains("\"storeId\"")) continue
            val read = readStoreFile(configPath, quiet = true) as? StoreLookup.Found ?: continue
            // Copy ids are derived the same way as in ownershipOf, so claims line up with the keys
            // it computes.
            val key = keyFromConfig(folder, configPath, configPath.nameWithoutExtension, read)
                ?: StoreKey(folder, read.id, configPath.nameWithoutExtension, true)
            ids[configPath] = StoreKey.normalize(key.name)
        }
        // This replaces the folder's whole map, including entries added by rememberStore.
        storeIdsByDir[dir] = ids
        return ids
    }

    /** A cached ownership: the config's stamp, the sibling config it names
        and that one's stamp, and the resulting key. */
    private class CacheEntry(
        val stamp: FileStamp.Value?,
        val cfgFile: Path?,
        val cfgStamp: FileStamp.Value?,
        val key: StoreKey,
    )
}
