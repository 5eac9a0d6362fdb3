package com.taldarix.nightfront.skymap

import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Duration
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.zip.Deflater
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name

/**
 * Writes, imports and sweeps the zoom packs kept under a gallery's `zoom\` folder.
 *
 * Gallery I/O runs on one named daemon thread. [checkThread] reports to [onUncaught] whenever a pack operation runs
 * on a thread that [isForbiddenThread] rejects.
 */
class ZoomPackManager(
    galleryRoot: Path,
    private val isForbiddenThread: () -> Boolean = { false },
    private val clock: () -> Instant = Instant::now,
    private val onUncaught: (Throwable) -> Unit = { System.err.println("[sky-gallery-io] a gallery I/O task failed: $it") },
    threadName: String = "sky-gallery-io",
) : AutoCloseable {

    /** Absolute and normalised, so the containment arguments compare like with like. */
    val galleryRoot: Path = galleryRoot.toAbsolutePath().normalize()

    // Derived from the normalised root, so the startsWith checks compare normalised paths.
    private val zoomRoot: Path = this.galleryRoot.resolve("zoom")

    /** Runs just before a staged pack is moved into place. */
    private var beforeCommit: (() -> Unit)? = null

    // Concurrent because checkThread runs on whatever thread calls in.
    private val touchedThreads: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The thread the executor last created. */
    @Volatile
    private var workerThread: Thread? = null

    /** The one named daemon thread all gallery I/O runs on. */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, threadName).apply {
            // Daemon, so pending gallery I/O never keeps the JVM alive.
            isDaemon = true
            workerThread = this
        }
    }

    /** Queue [task] on the dispatch. Exceptions go to [onUncaught], never to whoever submitted. */
    fun submit(task: () -> Unit): Future<*> = executor.submit {
        // Throwable is caught so the Future completes normally and failures reach onUncaught only.
        try {
            task()
        } catch (t: Throwable) {
            reportError(t)
        }
    }

    /** `zoom\<lowercase id>\`, containment-checked. Null for any non-id — path-shaped ids never reach the disk. */
    fun packFolder(elementId: String): Path? {
        if (!GalleryStore.isUuid(elementId)) return null
        val folder = zoomRoot.resolve(elementId.lowercase(Locale.ROOT)).normalize()
        // isValidId alone is not relied on. An id that normalises to zoomRoot or outside it is
        // still refused.
        return folder.takeIf { it.startsWith(zoomRoot) && it != zoomRoot && it.startsWith(galleryRoot) }
    }

    /** `zoom\<lowercase id>\<hash>.zip`. Null for any id or hash that is not a path-safe component. */
    fun packFile(elementId: String, markHash: String): Path? {
        if (!PyramidCache.isValidHash(markHash)) return null
        return packFolder(elementId)?.resolve("$markHash.zip")
    }

    /** Whether a pack sits at that slot. */
    fun hasPack(elementId: String, markHash: String): Boolean {
        val path = packFile(elementId, markHash) ?: return false
        checkThread()
        return Files.isRegularFile(path)
    }

    /** [hasPack] for a [galleryRoot] other than the one bound at construction. */
    fun hasPackAt(galleryRoot: Path, elementId: String, markHash: String): Boolean {
        val path = resolvePackFile(galleryRoot, elementId, markHash) ?: return false
        checkThread()
        return Files.isRegularFile(path)
    }

    /** Whether [folder] holds a `gallery.json`. */
    fun isGalleryFolder(folder: Path): Boolean {
        checkThread()
        // Any exception from the check counts as not a gallery folder.
        return runCatching { Files.isRegularFile(folder.resolve("gallery.json")) }
            .getOrDefault(false)
    }

    sealed interface WriteResult {
        data class Written(val pack: Path, val bytes: Long) : WriteResult

        /** A pack already sits at the target, or a concurrent writer landed first. */
        data object AlreadyThere : WriteResult

        /** No complete local tree to pack, or its manifest no longer reads — nothing is published. */
        data object NoLocalPyramid : WriteResult
    }

    /**
     * Pack [elementId]'s local pyramid at [markHash]. The pack is staged beside its target and moved into place only
     * when every tile was found and the manifest still reads afterwards.
     */
    fun writePack(
        store: PyramidCache,
        elementId: String,
        markHash: String,
        geometry: PyramidGeometry,
    ): WriteResult {
        // An id or hash that is not path-safe is reported as no local pyramid.
        val target = packFile(elementId, markHash) ?: return WriteResult.NoLocalPyramid
        val pyramidDir = store.resolveDir(elementId, markHash) ?: return WriteResult.NoLocalPyramid
        val manifest = store.readManifest(elementId, markHash, geometry) ?: return WriteResult.NoLocalPyramid
        checkThread()
        // An early check only. A writer that lands between here and the move is caught by the move
        // itself.
        if (Files.isRegularFile(target)) return WriteResult.AlreadyThere

        Files.createDirectories(target.parent)
        // Staged in the target's own folder so the move stays within one directory. The UUID keeps
        // concurrent writers off each other's file, and the ".tmp-" marker is what
        // removeStalePacks sweeps.
        val staging = target.resolveSibling("${target.fileName}.tmp-${UUID.randomUUID()}")
        try {
            val tiles = collectTiles(pyramidDir, geometry, manifest.extension)
                ?: return WriteResult.NoLocalPyramid // a missing tile fails the pack

            ZipOutputStream(Files.newOutputStream(staging)).use { zip ->
                // Deflate at level 0: the tiles are already compressed. No directory entries — the reader creates
                // folders from the entry paths.
                zip.setMethod(ZipOutputStream.DEFLATED)
                zip.setLevel(Deflater.NO_COMPRESSION)
                for ((name, file) in tiles) {
                    zip.putNextEntry(ZipEntry(name))
                    Files.copy(file, zip)
                    zip.closeEntry()
                }
                zip.putNextEntry(ZipEntry("pyramid.json"))
                Files.copy(pyramidDir.resolve("pyramid.json"), zip)
                zip.closeEntry()
            }

            // Re-read the manifest; on a miss the staging file is discarded and nothing is published.
            store.readManifest(elementId, markHash, geometry) ?: return WriteResult.NoLocalPyramid

            beforeCommit?.invoke()
            return try {
                Files.move(staging, target) // no REPLACE_EXISTING: an existing pack is kept and the loser is told
                WriteResult.Written(target, Files.size(target))
            } catch (_: FileAlreadyExistsException) {
                WriteResult.AlreadyThere
            }
        } finally {
            // After a successful move the staging file is already gone and this is a no-op. On
            // every early return or exception it discards the half-built pack, and a failed delete
            // never masks the original exception.
            runCatching { Files.deleteIfExists(staging) }
        }
    }

    sealed interface FetchResult {
        /** Every tile and the manifest were extracted into the store's pyramid folder. */
        data object Done : FetchResult

        /** No pack for this id and hash. */
        data object NoPack : FetchResult

        data object Cancelled : FetchResult

        /** The pack was rejected for [reason]. Nothing was kept. */
        data class Invalid(val reason: String) : FetchResult
    }

    /**
     * Copy [elementId]'s pack at [markHash] to a temp file and extract it into the store's pyramid folder, which is
     * wiped first. A pack is accepted only when it carries `pyramid.json` and every tile that manifest implies.
     *
     * On any outcome but [FetchResult.Done] the pyramid folder is removed again.
     */
    fun importPack(
        store: PyramidCache,
        elementId: String,
        markHash: String,
        geometry: PyramidGeometry,
        isCancelled: () -> Boolean,
    ): FetchResult {
        val source = packFile(elementId, markHash) ?: return FetchResult.NoPack
        val trailhead = store.resolveDir(elementId, markHash) ?: return FetchResult.NoPack
        checkThread()
        if (!Files.isRegularFile(source)) return FetchResult.NoPack

        // createTempFile needs the directory to exist.
        Files.createDirectories(store.root)
        val local = Files.createTempFile(store.root, "zoom-fetch-", ".zip")
        var promoted = false
        return try {
            checkThread()
            // REPLACE_EXISTING is required because createTempFile has already created local.
            // Extraction reads this copy, never the pack in the depot.
            Files.copy(source, local, StandardCopyOption.REPLACE_EXISTING)
            if (isCancelled()) return FetchResult.Cancelled

            // Clean before the first write; every dead end cleans again below.
            PyramidCache.deleteTree(trailhead)
            Files.createDirectories(trailhead)
            val outcome = ZipFile(local.toFile()).use { zip ->
                extractPack(zip, trailhead, geometry, isCancelled)
            }
            when {
                // Invalid or Cancelled pass straight through, and the finally removes whatever was
                // extracted.
                outcome !is FetchResult.Done -> outcome
                // The extracted manifest must be the store's for this image.
                store.readManifest(elementId, markHash, geometry) == null ->
                    FetchResult.Invalid("its pyramid.json is not for this image")
                else -> {
                    // promoted is set only once the extracted manifest checks out. Every other
                    // path, including cancellation before any write, lets the finally wipe
                    // trailhead.
                    promoted = true
                    FetchResult.Done
                }
            }
        } finally {
            runCatching { Files.deleteIfExists(local) }
            if (!promoted) PyramidCache.deleteTree(trailhead)
        }
    }

    private fun extractPack(
        zip: ZipFile,
        trailhead: Path,
        geometry: PyramidGeometry,
        isCancelled: () -> Boolean,
    ): FetchResult {
        // Looked up by exact name, so a nested "x/pyramid.json" does not count.
        val manifestEntry = zip.getEntry("pyramid.json")
            ?: return FetchResult.Invalid("it holds no pyramid.json")
        val manifestBytes = zip.getInputStream(manifestEntry).use { it.readAllBytes() }
        // A parse failure becomes Invalid rather than an exception.
        val manifest = runCatching { PyramidCache.parseManifest(manifestBytes.toString(Charsets.UTF_8)) }.getOrNull()
            ?: return FetchResult.Invalid("its pyramid.json cannot be read")

        val expected = HashSet<String>()
        for (level in 0 until geometry.levels) {
            for (row in 0 until geometry.tileRows(level)) {
                for (column in 0 until geometry.tileCols(level)) {
                    // The extension comes from the pack's own manifest and the grid from the
                    // caller's geometry.
                    expected += tileFileName(TileId(level, column, row), manifest.extension)
                }
            }
        }
        val filled = HashSet<String>()

        for (entry in zip.entries()) {
            if (isCancelled()) return FetchResult.Cancelled
            // pyramid.json is skipped here because its bytes were already read and are written
            // last.
            if (entry.isDirectory || entry.name == "pyramid.json") continue
            // An entry that escapes the pyramid directory is hostile, not tolerated — it ends the import.
            val target = trailhead.resolve(entry.name).normalize()
            // Comparing with trailhead also rejects names such as "." or "a/..", which normalise
            // to the folder itself. An absolute entry name resolves outside and fails startsWith.
            if (!target.startsWith(trailhead) || target == trailhead) {
                return FetchResult.Invalid("it names a file outside its folder: ${entry.name}")
            }
            // Entries the manifest does not imply are skipped, not written. A duplicate entry
            // overwrites the earlier copy and still counts once.
            if (entry.name in expected) {
                Files.createDirectories(target.parent)
                // Copy through a temp file so a tile only appears once it is complete.
                val temp = target.resolveSibling("${target.fileName}.tmp")
                zip.getInputStream(entry).use { Files.copy(it, temp, StandardCopyOption.REPLACE_EXISTING) }
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
                filled += entry.name
            }
        }
        // filled only ever holds names drawn from expected, so equal sizes mean every tile
        // arrived. Two levels of 1×1 and 2×2 tiles give 5 names, and 4 of 5 is rejected.
        if (filled.size != expected.size) {
            return FetchResult.Invalid("it holds ${filled.size} of the ${expected.size} tiles")
        }
        if (isCancelled()) return FetchResult.Cancelled

        // pyramid.json is written only after the full tile set is in place. A manifest in the
        // folder therefore never precedes its tiles.
        val manifestTarget = trailhead.resolve("pyramid.json")
        val manifestTemp = manifestTarget.resolveSibling("pyramid.json.tmp")
        Files.write(manifestTemp, manifestBytes)
        Files.move(manifestTemp, manifestTarget, StandardCopyOption.REPLACE_EXISTING)
        return FetchResult.Done
    }

    /**
     * Remove an element's pack folder.
     *
     * @return true when the depot holds no pack folder for [elementId] — including when there never was one.
     */
    fun deletePack(elementId: String): Boolean {
        val folder = packFolder(elementId) ?: return false
        checkThread()
        if (!Files.exists(folder)) return true
        PyramidCache.deleteTree(folder)
        // The result is re-checked on disk, so a partial delete returns false.
        return !Files.exists(folder)
    }

    /**
     * Remove files under [zoomRoot] older than [maxAge]: staging files, and packs whose element is not listed and
     * that no entry points to. Returns the files deleted.
     */
    fun removeStalePacks(maxAge: Duration = defaultMaxAge): List<Path> {
        checkThread()
        if (!Files.isDirectory(zoomRoot)) return emptyList()

        val galleryFile = galleryRoot.resolve("gallery.json")
        val raw = try {
            // Without a gallery.json there is no list to judge against, so nothing is removed.
            if (!Files.isRegularFile(galleryFile)) return emptyList()
            Files.readAllBytes(galleryFile)
        } catch (_: IOException) {
            return emptyList()
        }
        val gallery = GalleryStore.readIndex(raw)
        // An unreadable gallery yields no live or cold ids, which would make every pack look
        // orphaned. Nothing is removed instead.
        if (gallery.problem != null) return emptyList()
        val cold: Map<String, String?> =
            gallery.state.entries.associate { it.id.lowercase(Locale.ROOT) to it.original?.fingerprint }
        val live: Set<String> =
            gallery.state.unreadable.mapNotNull { GalleryStore.idOf(it.element)?.lowercase(Locale.ROOT) }.toSet()

        val cutoff = clock().minus(maxAge)
        val removed = mutableListOf<Path>()
        // A file whose modified time cannot be read is kept.
        fun doomed(path: Path): Boolean = runCatching {
            Files.getLastModifiedTime(path).toInstant().isBefore(cutoff)
        }.getOrDefault(false)

        val folders = runCatching {
            zoomRoot.listDirectoryEntries().filter { Files.isDirectory(it) && GalleryStore.isUuid(it.name) }
        }.getOrDefault(emptyList())
        for (folder in folders) {
            val elementId = folder.name.lowercase(Locale.ROOT)
            // Only folders whose on-disk name equals the lowercased, contained path are judged. A
            // mixed-case folder name never matches and is left alone.
            if (packFolder(elementId) != folder.normalize()) continue
            val packs = runCatching { folder.listDirectoryEntries() }.getOrDefault(emptyList())
            for (pack in packs) {
                if (!Files.isRegularFile(pack)) continue
                val name = pack.name
                val eligible = when {
                    ".tmp-" in name -> doomed(pack) // an old staging file, whatever it was meant to be
                    name.endsWith(".zip") && PyramidCache.isValidHash(name.removeSuffix(".zip")) -> {
                        val hash = name.removeSuffix(".zip")
                        // A listed element keeps all its packs. An entry keeps only the pack
                        // matching its original's target, and anything else goes once it is old
                        // enough.
                        elementId !in live &&
                            (elementId !in cold || cold[elementId] != hash) && // not listed, and nothing points to it
                            doomed(pack)
                    }
                    else -> false // not ours to judge
                }
                // deleteIfExists returns false when the file is already gone, so only files this
                // call removed are reported.
                if (eligible && runCatching { Files.deleteIfExists(pack) }.getOrDefault(false)) {
                    removed.add(pack)
                }
            }
            // Removes the folder only when it is already empty.
            runCatching { Files.deleteIfExists(folder) }
        }
        return removed
    }

    /** Records the current thread and reports to [onUncaught] when a pack is touched on a forbidden thread. */
    private fun checkThread() {
        val current = Thread.currentThread()
        touchedThreads += current.name
        // The report does not stop the operation; it carries on.
        if (isForbiddenThread()) {
            reportError(IllegalStateException("zoom\\ was touched on the ${current.name} thread"))
        }
    }

    /** Hands [error] to [onUncaught]; a failure there is swallowed. */
    private fun reportError(error: Throwable) {
        // A throwing handler is swallowed so reporting can never break the task or the caller.
        try {
            onUncaught(error)
        } catch (_: Throwable) {
        }
    }

    override fun close() {
        // shutdownNow hands back the tasks that never started. Each came from submit, so
        // cancelling its Future keeps a caller blocked in get() from waiting forever.
        executor.shutdownNow().forEach { (it as? Future<*>)?.cancel(false) }
    }

    companion object {
        /** Default age below which [removeStalePacks] leaves a file alone. */
        val defaultMaxAge: Duration = Duration.ofHours(24)

        /**
         * `zoom\<lowercase id>\<hash>.zip` under [galleryRoot], containment-checked. Null for any id or hash that is
         * not a path-safe component, or a root that cannot be made absolute.
         */
        fun resolvePackFile(galleryRoot: Path, elementId: String, markHash: String): Path? {
            if (!GalleryStore.isUuid(elementId) || !PyramidCache.isValidHash(markHash)) return null
            val root = runCatching { galleryRoot.toAbsolutePath().normalize() }.getOrNull() ?: return null
            val zoom = root.resolve("zoom")
            val folder = zoom.resolve(elementId.lowercase(Locale.ROOT)).normalize()
            return if (folder.startsWith(zoom) && folder != zoom) folder.resolve("$markHash.zip") else null
        }

        /** A tile's file inside a pack — `<level>/<col>_<row>.<ext>`. */
        fun tileFileName(tile: TileId, extension: String): String =
            "${tile.level}/${tile.column}_${tile.row}.$extension"

        /**
         * Every tile path the geometry implies, paired with its resolved file — or null when any of them is missing.
         */
        private fun collectTiles(
            pyramidDir: Path,
            geometry: PyramidGeometry,
            extension: String,
        ): List<Pair<String, Path>>? {
            val tiles = ArrayList<Pair<String, Path>>(geometry.totalTileCount())
            for (level in 0 until geometry.levels) {
                for (row in 0 until geometry.tileRows(level)) {
                    for (column in 0 until geometry.tileCols(level)) {
                        val name = tileFileName(TileId(level, column, row), extension)
                        val file = pyramidDir.resolve(name)
                        // One missing tile fails the whole pack, which writePack reports as
                        // NoLocalPyramid.
                        if (!Files.isRegularFile(file)) return null
                        tiles += name to file
                    }
                }
            }
            return tiles
        }
    }
}
