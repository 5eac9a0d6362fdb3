package com.taldarix.nightfront.processing.treestore

import com.taldarix.nightfront.processing.RigIdentity
import com.taldarix.nightfront.store.FileBackedCache
import com.taldarix.nightfront.store.LocalStore
import com.taldarix.nightfront.store.PathState
import com.taldarix.nightfront.store.SharedStores
import com.taldarix.nightfront.store.StoreComputer
import com.taldarix.nightfront.store.StoreKey
import com.taldarix.nightfront.store.StorePeer
import com.taldarix.nightfront.store.SyncStore
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Opens, caches and merges the per-rig tree stores.
 */
object TreeStore {
    /** Open, ownership-checked tree stores, keyed by data folder, rig folder, rig slug and computer. */
    private val openStores = ConcurrentHashMap<String, SyncStore>()

    /** Keys whose background open is in flight, so each store opens at most once at a time. */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()

    /** Tree stores already warned about as unverifiable, one line per store per session. */
    private val warnedKeys = ConcurrentHashMap.newKeySet<String>()

    /** Forgets which tree stores were already warned about, so they are tried again. */
    fun clearWarnings() {
        warnedKeys.clear()
    }

    /**
     * The data folder is normalized and the slug lower-cased, so slugs differing only in case
     * share one key.
     */
    private fun storeKey(rig: Path, trackerId: String, computer: StoreComputer, dataFolder: Path) =
        "${dataFolder.toAbsolutePath().normalize()}|$rig|${trackerId.lowercase()}|${computer.slug}"

    /** The rig slug from the folder's marker, lower-cased, or null when it has no valid marker. */
    fun slugOf(trackerFolder: Path): String? =
        (RigIdentity.readRigId(trackerFolder) as? RigIdentity.RigIdentityResult.Valid)?.marker
            ?.rigId?.takeIf { RigIdentity.isRigId(it) }?.lowercase()

    /** The tree store for a rig, or null when stores are disabled, the folder has no valid marker, the store is still opening in the background, or it could not be opened. */
    fun openTreeStore(trackerFolder: Path): SyncStore? {
        if (SharedStores.isDisabled()) return null
        return try {
            val rig = trackerFolder.toAbsolutePath().normalize()
            val slug = slugOf(rig) ?: return null
            val computer = StoreComputer.createForThisComputer()
            val dataFolder = LocalStore.FACTORY.folder
            val key = storeKey(rig, slug, computer, dataFolder)
            openStores[key]?.let {
                // The cached store is reused only when the shared stores still hand back this same
                // instance; otherwise it is stale.
                val reopened = SharedStores.findStore(
                    it.context, TreeStoreConfig.definition, it.defaultFolder, it.root,
                )
                if (reopened === it) return it
                // Removing only this instance keeps a store that another thread has just cached
                // under the key.
                openStores.remove(key, it)
            }
            // A store parked with a warning stays null until clearWarnings is called.
            if (key in warnedKeys) {
                null // already warned about this session
            } else if (SharedStores.isExiting()) {
                // Open in the background, one open at a time per key; this caller gets
                // null and a later call finds the open store.
                if (inFlight.add(key)) {
                    SharedStores.runLater {
                        try {
                            openOrCreate(rig, slug, computer, dataFolder, key)
                        } finally {
                            inFlight.remove(key)
                        }
                    }
                }
                null
            } else {
                openOrCreate(rig, slug, computer, dataFolder, key)
            }
        } catch (t: Exception) {
            LocalStore.FACTORY.warningSink(
                "tree store: could not open the tree store of $trackerFolder: $t",
            )
            null
        }
    }

    /** Opens (or creates) the rig's store only when this machine owns the rig folder,
     * syncs its config, caches it and restores its pending notice. */
    @Synchronized
    private fun openOrCreate(rig: Path, slug: String, computer: StoreComputer,
                             dataFolder: Path, key: String): SyncStore? {
        // A second check under the lock, so two callers that missed the cache open the store only
        // once.
        openStores[key]?.let { return it } // opened by another thread while we waited
        return try {
            val claim = TreeStoreConfig.claimState(rig, slug)
            // Only a rig folder that this machine owns gets a store; any other claim state gives
            // null and nothing is cached.
            if (claim != PathState.OWNED) return null
            createStore(rig, slug, computer, dataFolder, key)?.also {
                it.syncConfig()
                openStores[key] = it
                restoreNotice(it)
            }
        } catch (t: Exception) {
            LocalStore.FACTORY.warningSink(
                "tree store: could not open the tree store of $rig: $t",
            )
            null
        }
    }

    /** Opens this computer's store for the rig. When it is not seeded yet (or was marked as
     * moved here), it follows a sibling store whose recorded folder is this same folder,
     * parks (null, one warning per session) while a sibling's recorded folder cannot be
     * checked, and otherwise absorbs the siblings whose publish stamp matches and whose
     * old folder is gone. */
    private fun createStore(rig: Path, slug: String, computer: StoreComputer,
                            dataFolder: Path, key: String): SyncStore? {
        val fresh = SharedStores.openStore(
            StoreKey(rig, slug, slug, stem = true), TreeStoreConfig.definition, computer, dataFolder,
        ) ?: return null
        // A retired-into marker in this store's own folder means it was retired into another
        // store, so it is treated as unseeded even when its tree.db exists.
        val movedHere = Files.exists(fresh.folder.resolve("retired-into"))
        val seeded = Files.exists(fresh.dbFile) && !movedHere
        if (seeded) return fresh
        val siblings = findSiblingStores(fresh)
        val follow = if (!movedHere) {
            // isSameFile is false for equal paths, so only a sibling that recorded a different
            // path to this same folder is followed.
            siblings.firstOrNull { it.folder?.let { f -> isSameFile(rig, f) } == true }
        } else null
        if (follow != null)
            // The followed store is opened under the sibling's recorded folder, not under rig.
            return SharedStores.openStore(
                StoreKey(follow.folder!!, slug, slug, stem = true),
                TreeStoreConfig.definition, computer, dataFolder,
            )
        // A sibling whose folder cannot be seen right now and is not certainly gone may be this
        // very folder, so opening waits rather than creating a second store.
        val unverifiable = if (!movedHere) siblings.firstOrNull { sibling ->
            sibling.folder != null && sibling.folder != rig && isFreshLocation(sibling.folder, slug)
        } else null
        if (unverifiable != null) {
            if (warnedKeys.add(key))
                LocalStore.FACTORY.warningSink(
                    "tree store: $rig has no tree store yet: this rig's working copy for " +
                        "${unverifiable.folder} cannot be checked (offline?), and it may be the " +
                        "same folder",
                )
            return null
        }
        // Absorb only siblings at another folder whose publish stamp matches their
        // metadata file here and whose old folder is gone.
        val absorb = siblings.filter { sibling ->
            sibling.folder != null && sibling.folder != rig
                && sibling.publishedStamp != null
                && sibling.publishedStamp ==
                    FileBackedCache.stampOf(fresh.metaPathFor(sibling.slug ?: fresh.defaultFolder.slug))
                        ?.let { "${it.size}:${it.mtimeNs}" }
                && isSoleHolder(sibling.folder, slug)
        }
        absorb.forEach { sibling -> absorbStore(fresh, sibling, rig) }
        if (movedHere)
            // Deleting the marker only after absorbing means the next open counts as seeded once
            // tree.db exists.
            Files.deleteIfExists(fresh.folder.resolve("retired-into"))
        return fresh
    }

    /** The rig's other tree stores under the data folder, sorted by folder name. Stores
     * without a readable tree.db, already retired, or of another kind or rig are skipped. */
    fun findSiblingStores(config: SyncStore): List<StoreCandidate> {
        val storesRoot = config.root.resolve("stores")
        if (!Files.isDirectory(storesRoot)) return emptyList()
        // For example, a context named Alpha gives the prefix "tree-" + sanitize("Alpha") + "-";
        // own store folder is excluded in isSiblingStore.
        val slug = "tree-${StoreKey.sanitize(config.context.name)}-"
        return Files.list(storesRoot).use { stores ->
            stores.filter { isSiblingStore(slug, config, it) }.toList()
                .sortedBy { it.fileName.toString() }
        }.mapNotNull { dir ->
            val file = dir.resolve("tree.db")
            if (!Files.isRegularFile(file) || Files.exists(dir.resolve("retired-into")))
                return@mapNotNull null
            // A tree.db that cannot be opened or read is skipped rather than failing the whole
            // scan.
            val meta = runCatching { SyncStore.openWritable(file).use { SyncStore.readStoreMeta(it) } }
                .getOrNull() ?: return@mapNotNull null
            // The store id is compared ignoring case, matching the lower-cased slugs in store
            // keys.
            if (meta["store_kind"] != "tree" || !(meta["store_id"] as String?)
                    .equals(config.context.name, ignoreCase = true))
                return@mapNotNull null
            StoreCandidate(
                dir = dir,
                workingFile = file,
                folder = (meta["data_folder"] as String?)?.takeIf { it.isNotBlank() }
                    ?.let { runCatching { Path.of(it) }.getOrNull() },
                publishedStamp = (meta["published_stamp"] as String?)?.takeIf { it.isNotBlank() },
                slug = (meta["computer_slug"] as String?)
                    ?.takeIf { it.matches(StoreComputer.SLUG_PATTERN) },
            )
        }
    }

    /** Whether a sibling's recorded folder cannot be seen right now and is not known to be
     * gone, so it may still be this rig's folder. */
    private fun isFreshLocation(folder: Path, trackerSlug: String): Boolean =
        !runCatching { Files.exists(folder) }.getOrDefault(false)
            && !isSoleHolder(folder, trackerSlug)

    /** Whether two different paths name the same existing file. */
    fun isSameFile(a: Path, b: Path): Boolean =
        a != b && runCatching { Files.exists(b) && Files.isSameFile(a, b) }.getOrDefault(false)

    /** Whether [folder] is certainly no longer the rig's folder: its parent is readable and
     * holds no entry of that name (names folded on Windows), or the folder carries another
     * rig's marker. An unreadable parent counts as not certain. */
    fun isSoleHolder(folder: Path, trackerSlug: String): Boolean {
        // A folder without a parent or a file name can never be proven gone.
        if (folder.parent == null) return false
        val names = try {
            Files.list(folder.parent).use { entries -> entries.map { it.fileName.toString() }.toList() }
        } catch (t: Exception) {
            return false
        }
        // exact on POSIX, case-insensitive on Windows
        val fold = File.separatorChar == '\\'
        val name = folder.fileName?.toString() ?: return false
        // An entry of the same name still present means gone is not proven by listing; only
        // another rig's marker then proves it.
        val holders = names.any { if (fold) it.equals(name, true) else it == name }
        if (!holders) return true
        val marker = (RigIdentity.readRigId(folder) as? RigIdentity.RigIdentityResult.Valid)?.marker
        return marker != null && !marker.rigId.equals(trackerSlug, ignoreCase = true)
    }

    /** Merges one sibling's working copy into [fresh], carries its mirror stamp over, and
     * marks the sibling as retired. */
    private fun absorbStore(fresh: SyncStore, sibling: StoreCandidate, rig: Path) {
        if (sibling.slug != null)
            // The sibling's seed is adopted before its records are merged.
            fresh.adoptSeed(sibling.slug)
        fresh.purgeDeleted()
        SyncStore.openWritable(sibling.workingFile).use { source ->
            fresh.applyRecords(source)
            mirrorRows(fresh, source, rig)
        }
        // The marker is written only after the merge and mirror copy; if they throw, the sibling
        // is not retired and may be absorbed again later.
        Files.writeString(
            sibling.dir.resolve("retired-into"),
            "tree: absorbed into ${fresh.folder.fileName}",
        )
        LocalStore.FACTORY.warningSink(
            "tree store: ${sibling.folder} moved to $rig; this computer's rows of it were " +
                "absorbed into ${fresh.folder.fileName}",
        )
    }

    /** Copies the sibling's stamp for nightfront-processing.json (and its row hashes, when
     * the sibling has them) when the file here has the same size and mtime; without row
     * hashes the mirror is dropped first. */
    private fun mirrorRows(fresh: SyncStore, source: Connection, rig: Path) {
        val mirror = "nightfront-processing.json"
        val theirsStamp = fresh.loadStamp(source, mirror) ?: return
        val ours = FileBackedCache.stampOf(rig.resolve(mirror)) ?: return
        // The stamp is copied only when both stamps exist and size and mtime match exactly.
        if (theirsStamp.size != ours.size || theirsStamp.mtimeNs != ours.mtimeNs) return
        val rows = if (!theirsStamp.isRowsStampCurrent()) null
        else source.prepareStatement(
            "SELECT row_key, row_hash FROM mirror_row WHERE mirror_name = ?",
        ).use { s ->
            s.setString(1, mirror)
            s.executeQuery().use { rs ->
                val map = HashMap<String, String>()
                while (rs.next()) map[rs.getString(1)] = rs.getString(2)
                map
            }
        }
        fresh.transact {
            // Without current row hashes, the mirror is dropped so no old rows stay behind under
            // the copied stamp.
            if (rows == null) dropMirror(mirror)
            writeStamp(
                mirror, theirsStamp.size, theirsStamp.mtimeNs, theirsStamp.malformed,
                rows, theirsStamp.contentSha256, syncedUtc = theirsStamp.syncedUtc,
            )
        }
    }

    /** Whether [dir] is another store folder of the same rig under the data folder. */
    private fun isSiblingStore(prefix: String, config: SyncStore, dir: Path) =
        Files.isDirectory(dir) && dir.fileName.toString().startsWith(prefix)
            && dir.fileName != config.folder.fileName

    /** Drops and closes every open tree store of the rig folder. */
    fun forget(trackerFolder: Path) {
        val rig = trackerFolder.toAbsolutePath().normalize()
        // Iterating over a snapshot allows removing entries during the loop; remove(key, value)
        // leaves a store that was replaced meanwhile.
        openStores.entries.toList().forEach {
            if (it.value.context.path == rig) {
                openStores.remove(it.key, it.value)
                SharedStores.closeStore(it.value)
            }
        }
    }

    /**
     * The rig tree store's record summaries; empty when the store cannot be opened or
     * read, or when the rig's shared data is busy.
     */
    fun listRecords(trackerFolder: Path): List<StorePeer> =
        runGuarded { listRecordsOf(trackerFolder) } ?: emptyList()

    /**
     * Adopts one record from [listRecords] into the rig's tree store and returns the
     * store's message, or a busy message when the rig's shared data is busy.
     */
    fun describeRecord(trackerFolder: Path, record: StorePeer): String? =
        runGuarded { describeRecordOf(trackerFolder, record) }.let {
            if (it == null) "the rig's shared data is busy; try again in a moment." else it.reason }

    /**
     * Wrapping the message keeps null free to mean only that runGuarded did not start in time.
     */
    private class Reason(val reason: String?)

    private fun describeRecordOf(trackerFolder: Path, record: StorePeer): Reason {
        val config = openTreeStore(trackerFolder) ?: return Reason("the shared data could not be opened.")
        return Reason(config.adopt(record))
    }

    /** The notice lines for the rig, read from the open store's folder (or the rig folder
     * itself); once shown, a matching pending older-build notice is cleared. */
    fun listPeers(trackerFolder: Path, trackerSlug: String?): List<String> {
        if (trackerSlug == null || !RigIdentity.isRigId(trackerSlug)) return listOf()
        val rig = trackerFolder.toAbsolutePath().normalize()
        val key = trackerSlug.lowercase()
        val store = openStores[
            storeKey(rig, key, StoreComputer.createForThisComputer(), LocalStore.FACTORY.folder)
        ]
        // Without an open store, notices are read from the rig folder, and nothing is cleared.
        val store2 = store?.context?.path ?: rig
        val lines = store2.let { cache -> SharedStores.noticesFor(cache, listOf(key)).map { it.line } }
        // Clear the pending notice once it has been shown.
        if (store != null && lines.isNotEmpty())
            clearNoticeLater(store, lines)
        return lines
    }

    /** Posts the store's pending older-build notice again, if it has one. */
    private fun restoreNotice(store: SyncStore) {
        runCatching {
            store.readRecordValue("pending_notice_older_build")
        }.getOrNull()?.takeIf { it.isNotBlank() }?.let {
            SharedStores.postNotice(store, "older-build", it)
        }
    }

    /** Clears the pending notice if it was among the shown lines, on the shared worker when
     * [SharedStores.isExiting] says so. */
    private fun clearNoticeLater(store: SyncStore, shown: List<String>) {
        val clear = { clearOlderBuildNotice(store, shown) }
        if (SharedStores.isExiting()) SharedStores.runLater(clear) else clear()
    }

    private fun clearOlderBuildNotice(store: SyncStore, shown: List<String>) {
        runCatching {
            val pending = store.readRecordValue("pending_notice_older_build")
            // Clearing happens only when the pending text was actually among the shown lines, so a
            // notice posted after the listing is kept.
            if (!pending.isNullOrBlank() && pending in shown)
                // The value is set to blank, not removed; restoreNotice ignores blank values.
                store.putRecordValue("pending_notice_older_build", "")
        }.onFailure { t ->
            LocalStore.FACTORY.warningSink(
                "tree store: could not clear the shown notice of ${store.context}: $t",
            )
        }
    }

    /**
     * A hold on the shared worker during a rig-directory move; the worker waits (up to
     * two minutes) until the hold is released.
     */
    class QuiesceHold internal constructor(private val resume: CountDownLatch) {
        /** Lets the waiting worker go on. */
        fun release() = resume.countDown()
    }

    /**
     * Publishes the rig's open tree store on the shared worker and keeps that worker
     * waiting until the returned hold is released; null when the worker did not get to it
     * within [quiesceTimeoutMs].
     */
    fun quiesce(trackerFolder: Path): QuiesceHold? {
        val held = CountDownLatch(1)
        quiesceListener("quiesce", Thread.currentThread())
        // With stores disabled there is nothing to publish; the hold is still returned so callers
        // can always release it.
        if (SharedStores.isDisabled()) return QuiesceHold(held)
        val lock = Object()
        var state = 0 // 0 waiting, 1 ready, 2 timed out
        SharedStores.runLater {
            // The worker checks the state before publishing, so it does nothing once the caller
            // has timed out.
            synchronized(lock) { if (state != 0) return@runLater }
            try {
                peekStore(trackerFolder)?.let {
                    quiesceListener("publish", Thread.currentThread())
                    it.publish()
                }
            } catch (t: Exception) {
                LocalStore.FACTORY.warningSink(
                    "tree store: could not publish $trackerFolder before its move: $t",
                )
            }
            // A second check after publishing: if the caller gave up meanwhile, the worker does
            // not block on the hold, because nobody will release it.
            synchronized(lock) { if (state != 0) return@runLater; state = 1; lock.notifyAll() }
            // Even when the hold is never released, the worker waits at most two minutes before it
            // goes on.
            held.await(120L * 1000L, TimeUnit.MILLISECONDS)
        }
        // The deadline is fixed once, so spurious or early wakeups only shorten the remaining wait
        // and never extend it.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(quiesceTimeoutMs)
        synchronized(lock) {
            while (state == 0) {
                val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                if (remaining <= 0L) {
                    // Setting state 2 under the lock makes a worker that starts later skip its
                    // work.
                    state = 2
                    return null
                }
                lock.wait(remaining)
            }
        }
        return QuiesceHold(held)
    }


    /** The already-open tree store for a rig, or null; opens nothing. */
    private fun peekStore(trackerFolder: Path): SyncStore? {
        val rig = trackerFolder.toAbsolutePath().normalize()
        val slug = slugOf(rig) ?: return null
        return openStores[
            storeKey(rig, slug, StoreComputer.createForThisComputer(), LocalStore.FACTORY.folder)
        ]
    }

    @Volatile private var quiesceTimeoutMs = 5000L
    @Volatile private var quiesceListener: (String, Thread) -> Unit = { _, _ -> }

    @Volatile private var syncTimeoutMs = 30000L



    private fun listRecordsOf(trackerFolder: Path): List<StorePeer> {
        val config = openTreeStore(trackerFolder) ?: return emptyList()
        // A read that fails gives an empty list, like a store that could not be opened.
        return runCatching { config.listSummaries() }.getOrNull() ?: emptyList()
    }

    /**
     * Runs [calculate] directly, or on the shared worker when [SharedStores.isExiting]
     * says so; then waits up to [syncTimeoutMs] for it to start and, once started, for it
     * to finish. Null means it did not start in time.
     */
    private fun <T> runGuarded(calculate: () -> T): T? {
        if (!SharedStores.isExiting()) return calculate()
        val lock = Object()
        var state = 0 // 0 waiting, 1 running, 2 timed out
        val held = CountDownLatch(1)
        var answer: T? = null
        SharedStores.runLater {
            // The caller only waits while state is 0; once this sets state 1, the work has started
            // and the caller waits for it without a time limit.
            synchronized(lock) { if (state != 0) return@runLater; state = 1; lock.notifyAll() }
            try {
                answer = calculate()
            } finally {
                held.countDown()
            }
        }
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(syncTimeoutMs)
        synchronized(lock) {
            while (state == 0) {
                val remaining = TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime())
                if (remaining <= 0L) {
                    state = 2
                    return null
                }
                lock.wait(remaining)
            }
        }
        // The latch is counted down in a finally block, so this returns even when calculate
        // throws; the latch also makes the worker's write of answer visible here.
        held.await()
        return answer
    }

    /** Another tree store of the same rig, as read from its metadata. */
    class StoreCandidate(
        val dir: Path,
        val workingFile: Path,
        val folder: Path?,
        val publishedStamp: String?,
        val slug: String?,
    )

}
