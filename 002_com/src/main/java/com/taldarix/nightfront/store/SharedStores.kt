package com.taldarix.nightfront.store

import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The shared stores the app opens for its documents, and the background work around them: opening
 * and seeding stores, absorbing orphaned stores, recording which stores a save replaced, publishing
 * with retries on a growing delay, probing folders under a deadline, and the notices and listeners
 * that tell open windows what changed.
 */
object SharedStores {
    /**
     * The shared stores this session has opened, keyed by data folder + store key + store name +
     * computer slug (see [storeKey]).
     */
    private val storesByKey = ConcurrentHashMap<String, SyncStore>()

    /**
     * The delay between a store's registration and its scheduled publish, or `null` when no publish is
     * scheduled at all. Set by [configure].
     */
    @Volatile
    private var publishDelayMs: Long? = null

    /**
     * The stores this session has opened and not yet settled: the ones [publishAll] publishes once.
     */
    private val openStores: MutableSet<SyncStore> = ConcurrentHashMap.newKeySet<SyncStore>()

    /**
     * The stores whose scheduled publish is still owed. A store already in the set is not scheduled a
     * second time; it leaves the set when its publish runs.
     */
    private val scheduledPublishes: MutableSet<SyncStore> = ConcurrentHashMap.newKeySet<SyncStore>()

    /**
     * The one thread shared-store work is funneled through: publishes, folder checks and queued updates
     * (see [runUpdate]). Created on first use.
     */
    private val scheduler: ScheduledExecutorService by lazy { newScheduler() }

    /** The thread inside the [scheduler], recorded when the scheduler creates it. */
    @Volatile
    private var publishThread: Thread? = null

    /** Whether the exit publish is already installed, so [configure] never adds it twice. */
    @Volatile
    private var exitHookInstalled = false

    /**
     * Set by [configure]; while it is set, [absorbOrphanedStores] queues its work on the scheduler
     * instead of running it in the caller.
     */
    @Volatile
    private var exiting = false

    /** The stores with a publish queued or running (see [schedulePublish]). */
    private val publishingNow: MutableSet<SyncStore> = ConcurrentHashMap.newKeySet<SyncStore>()

    /** When each store last started a publish job; the throttle of [schedulePublish]. */
    private val lastPublishedAt = ConcurrentHashMap<SyncStore, Long>()

    /** The stores with a folder check waiting on the scheduler (see [scheduleRefresh]). */
    private val folderChecking: MutableSet<SyncStore> = ConcurrentHashMap.newKeySet<SyncStore>()

    /**
     * When a store's uninterrupted publishing trouble began; absent while the store publishes
     * successfully. Crossing [failureNoticeMs] from here raises the notice.
     */
    private val firstFailureAt = ConcurrentHashMap<SyncStore, Long>()

    /**
     * How many publish attempts in a row each store has failed; [scheduleRetry] turns it into the next
     * delay (doubling, up to [maxBackoffMs]) and [clearFailures] forgets it.
     */
    private val failureCounts = ConcurrentHashMap<SyncStore, Int>()

    /** The first retry delay after a failed publish. */
    @Volatile
    private var initialBackoffMs = 5_000L

    /** The longest retry delay after failed publishes. */
    @Volatile
    private var maxBackoffMs = 60_000L

    /** How long publishing trouble runs before it becomes a notice. */
    @Volatile
    private var failureNoticeMs = 180_000L

    /** The longest a folder probe may take before the folder reads as unreachable. */
    @Volatile
    private var probeTimeoutMs = 3_000L

    /** A folder probe in flight and when it started. */
    private class ProbeSlot(
        val task: FutureTask<PathState>,
        val startedNs: Long,
    )

    /**
     * The probes in flight, one per probe key: callers asking about the same folder while a probe runs
     * share its answer (see [probeStore]).
     */
    private val probes = ConcurrentHashMap<String, ProbeSlot>()

    /**
     * The folder probes' own pool, built on first use: a folder that stops answering holds its probe's
     * thread, and a cached pool lets idle threads go once they are free again.
     */
    private val probePool: ExecutorService by lazy { newProbePool() }

    /** The file names a store database wears inside a computer's store folder. */
    private val storeFilePattern = Regex("[a-z]+\\.db")

    /**
     * How a `stores` folder stood when it was last read: its entry count and the computer names found.
     * A listing is reused while the entry count stays the same.
     */
    private class StoreListing(
        val folders: Int,
        val slugs: List<String>,
    )

    private val folderCache = ConcurrentHashMap<String, StoreListing>()

    /**
     * One notice about a store (see [setPeerNotice]), held with the data folder and store id it
     * concerns.
     */
    data class PeerNotice(
        val dataFolder: Path,
        val storeId: String,
        val peer: String,
        val line: String,
        val at: Instant,
    )

    private val peerNotices = ConcurrentHashMap<String, PeerNotice>()

    /** Invoked whenever a notice is posted or withdrawn (see [fireUpdateListeners]). */
    private val updateListeners = CopyOnWriteArrayList<() -> Unit>()

    /** Invoked with a store by [fireStoreListeners]. */
    private val storeListeners = CopyOnWriteArrayList<(SyncStore) -> Unit>()

    /**
     * Whether the shared-store facility is off for this session: set by the `nightfront.sharedStore.disabled`
     * system property. The public entry points below check it and then open or change nothing.
     */
    fun isDisabled(): Boolean = System.getProperty("nightfront.sharedStore.disabled")?.equals("true", ignoreCase = true) == true

    /**
     * Opens the named store for [key] (see [openStore]); by default for this computer in the app's data
     * folder. Returns null when the facility is disabled.
     */
    fun openNamedStore(
        key: StoreKey,
        storeName: String,
        computer: StoreComputer = StoreComputer.createForThisComputer(),
        dataFolder: Path = AppDirs.dataDir(),
    ): SyncStore? = openStore(key, StoreSchema.schemaFor(storeName), computer, dataFolder)

    /**
     * Opens the named store of the document [file]: the store its ownership names (see
     * [SharedStore2.ownershipOf]). Null when the facility is disabled or the file has no owner.
     */
    fun open(file: Path, storeName: String): SyncStore? =
        SharedStore2.ownershipOf(file)?.let { openNamedStore(it, storeName) }

    /** The one open store for this combination, created on first use. Null when the facility is disabled. */
    fun openStore(
        key: StoreKey,
        schema: StoreSchema,
        computer: StoreComputer,
        dataFolder: Path,
    ): SyncStore? {
        if (isDisabled()) return null

        // The folder is made absolute and normalized, so different spellings of the same folder
        // map to the same store.
        val mapKey = storeKey(key, schema.name, computer, dataFolder)
        // computeIfAbsent creates at most one store per key even when callers race.
        return storesByKey.computeIfAbsent(mapKey) { createStore(key, schema, computer, dataFolder, it) }
    }

    /** The store already open for this combination, without opening one. */
    fun findStore(
        key: StoreKey,
        schema: StoreSchema,
        computer: StoreComputer,
        dataFolder: Path,
    ): SyncStore? = storesByKey[storeKey(key, schema.name, computer, dataFolder)]

    /** The map key under which [openStore] keeps a store. */
    private fun storeKey(
        key: StoreKey,
        storeName: String,
        computer: StoreComputer,
        dataFolder: Path,
    ): String = listOf(dataFolder.toAbsolutePath().normalize(), key.key, storeName, computer.slug).joinToString("|")

    /**
     * Closes one store: it leaves the session's publishes, its failures are forgotten, and its map
     * entries are dropped only where they still hold this instance.
     */
    fun closeStore(store: SyncStore) {
        openStores.remove(store)
        scheduledPublishes.remove(store)
        clearFailures(store)
        // Entries are compared by identity, so a newer store opened under the same key after this
        // one is kept.
        storesByKey.entries.removeIf { holdsStore(store, it) }
    }

    /**
     * The named store of a document file, or `null` when the facility is disabled, the file names no
     * store, or the store could not be opened. A store whose key has a parent is seeded from the
     * parent's store first (see [seedStore]).
     */
    fun openLocalStore(
        dataFile: Path,
        storeName: String,
    ): SyncStore? {
        if (isDisabled()) return null

        // A file that names no store id opens nothing.
        val key = SharedStore2.ownershipOf(dataFile) ?: return null
        return try {
            val store = openNamedStore(key, storeName)

            // Seeding only applies to keys with a parent.
            if (store != null) key.parent?.let { parent -> seedStore(store, parent) }

            store
        } catch (e: Exception) {
            AppDirs.logger()("shared store: could not open the $storeName store of ${dataFile.fileName}: $e")
            null
        }
    }

    /**
     * A store with no database and no mirror yet starts as a copy of the same store under [source]:
     * the source's rows are copied in, then the deleted rows are purged. A failure is only logged.
     */
    private fun seedStore(
        store: SyncStore,
        source: StoreKey,
    ) {
        // Cheap check outside the lock; a store with either file is never seeded.
        if (Files.exists(store.dbFile) || Files.exists(store.mirrorPath)) return

        synchronized(store) {
            // Checked again under the lock, since another thread may have created the database
            // while this one waited.
            if (Files.exists(store.dbFile)) return

            try {
                val sourceStore = openNamedStore(source, store.storeName, store.computer, store.root)

                if (sourceStore != null) store.copyFrom(sourceStore)

                // Deleted rows are purged even when the source store could not be opened.
                store.purgeDeleted()
            } catch (e: Exception) {
                AppDirs.logger()(
                    "shared store: could not start ${store.key} from the store it was copied from (${source.name}): $e",
                )
            }
        }
    }

    /**
     * Looks for stores beside a document's own that nothing claims any more, and retires or absorbs
     * them (see [absorbOrphanedStoresNow]). While [exiting] is set the work is queued on the scheduler
     * and nothing is reported.
     */
    fun absorbOrphanedStores(dataFile: Path): List<String> =
        if (isDisabled()) {
            emptyList()
        } else if (exiting) {
            runUpdate { absorbOrphanedStoresNow(dataFile) }
            emptyList()
        } else {
            absorbOrphanedStoresNow(dataFile)
        }

    /**
     * The store ids found beside [dataFile]'s store that are neither its own, alongside it, nor its
     * latest successor. Those with a later successor of their own are marked retired. The rest are
     * absorbed into the document's store when the document is not a stem id and has no parent --
     * each store kind retires into the live one, and an id is absorbed only when every kind retired --
     * and are otherwise marked retired without merging. Returns the absorbed ids.
     */
    fun absorbOrphanedStoresNow(dataFile: Path): List<String> =
        try {
            val key = SharedStore2.ownershipOf(dataFile)

            // Only stem ids look for orphans; anything else reports none.
            if (key == null || !key.isStem) {
                emptyList()
            } else {
                // Ids are compared case-folded throughout.
                val ownId = StoreKey.lowercase(key.name)
                val found = SharedStore2.collectStoreCandidates(key.path, key.foldedName)
                val ids = found.map { it.first }
                // The document's own id and its folded name are never candidates.
                val others = ids.filter { StoreKey.lowercase(it) != ownId && StoreKey.lowercase(it) != key.foldedName }
                if (others.isEmpty()) {
                    emptyList()
                } else {
                    val alongside = SharedStore2.idsAlongside(key.path, dataFile)
                    val successor = StoreKey.lowercase(SharedStore2.latestSuccessor(key.path, key.name))
                    val notClaimed =
                        others.filter {
                            !alongside.contains(StoreKey.lowercase(it)) && StoreKey.lowercase(it) != successor
                        }
                    // Stores with a later successor of their own, and those without one.
                    val pairs: Pair<List<String>, List<String>> =
                        notClaimed.partition { id ->
                            StoreKey.lowercase(
                                SharedStore2.latestSuccessor(key.path, id),
                            ) !=
                                StoreKey.lowercase(id)
                        }
                    val replaced = pairs.first
                    val orphans = pairs.second

                    for (id in replaced) {
                        markRetiredInto(
                            StoreKey(key.path, id, key.foldedName, true),
                            key.name + " (not absorbed: a Save As replaced it)",
                        )
                    }

                    // Only a document that is not a stem id and has no parent absorbs; otherwise
                    // orphans are only marked retired.
                    if (!SharedStore2.isStemId(key.name) && key.parent == null) {
                        val absorbed = ArrayList<String>()

                        for (id in orphans) {
                            val orphanKey = StoreKey(key.path, id, key.foldedName, true)

                            val pairsOfStores =
                                StoreSchema.kindNames.map { storeName ->
                                    Pair(
                                        openNamedStore(orphanKey, storeName),
                                        openNamedStore(key, storeName),
                                    )
                                }

                            val outcomes =
                                pairsOfStores.map { (orphan, live) ->
                                    if (orphan != null && live != null) {
                                        // A store that never got a file and has no peers has nothing to carry over.
                                        if (!Files.exists(orphan.dbFile) && !Files.exists(orphan.mirrorPath) && !orphan.hasPeers()) {
                                            RetireOutcome.RETIRED
                                        } else {
                                            orphan.retireInto(live)
                                        }
                                    } else {
                                        // Either store failing to open, including when the
                                        // facility is disabled, makes the whole id fail.
                                        RetireOutcome.FAILED
                                    }
                                }

                            // One kind that did not retire leaves the orphan unmarked and
                            // unreported.
                            if (outcomes.all { it == RetireOutcome.RETIRED }) {
                                markRetiredInto(orphanKey, key.name)
                            }

                            if (outcomes.all { it == RetireOutcome.RETIRED }) {
                                absorbed.add(id)
                            }
                        }

                        if (absorbed.isNotEmpty()) {
                            AppDirs.logger()(
                                "shared store: ${dataFile.fileName}: absorbed this computer's rows " +
                                    "of ${absorbed.joinToString()} into ${key.name}",
                            )
                        }

                        absorbed
                    } else {
                        for (id in orphans) {
                            markRetiredInto(
                                StoreKey(key.path, id, key.foldedName, true),
                                key.name + " (not absorbed: it starts clean)",
                            )
                        }

                        if (orphans.isNotEmpty()) {
                            AppDirs.logger()(
                                "shared store: ${dataFile.fileName}: ${orphans.joinToString()} " +
                                    "retired without merging into ${key.name}, " +
                                    "a Save As or a copy",
                            )
                        }

                        emptyList()
                    }
                }
            }
        } catch (e: Exception) {
            AppDirs.logger()("shared store: could not look for ${dataFile.fileName}'s orphaned stores: $e")
            emptyList()
        }

    /** Writes `retired-into` with [successor] into the folder of [key]'s config store. */
    private fun markRetiredInto(
        key: StoreKey,
        successor: String,
    ) {
        // Nothing is written when the config store cannot be opened or has no folder; an existing
        // marker is overwritten.
        openNamedStore(key, "config")?.let { store ->
            store.storeDir?.let { path ->
                Files.createDirectories(path)
                Files.writeString(path.resolve("retired-into"), successor)
            }
        }
    }

    /**
     * Every store id a save onto [dataFile] could replace: the id the file currently names (when it is a
     * stem) plus the store ids found beside it under the file's name, keeping only well-formed ids other
     * than the file's own name, each once regardless of case. Empty when the facility is disabled or
     * the lookup fails.
     */
    fun stampCandidates(dataFile: Path): List<String> {
        if (isDisabled()) return emptyList()

        return try {
            val file = dataFile.toAbsolutePath().normalize()
            val parent = file.parent ?: return emptyList()

            // The file name up to its last dot, case-folded: "plan.v2.nfd" gives "plan.v2"; a name
            // without a dot is used whole.
            val fileStem = StoreKey.lowercase(file.fileName.toString().substringBeforeLast('.'))

            val key = SharedStore2.ownershipOf(file)
            val currentId = key?.takeIf { it.isStem }?.name

            (listOfNotNull(currentId) + SharedStore2.collectStoreCandidates(parent, fileStem).map { it.first })
                .filter { SharedStore2.isWellFormedId(it) && StoreKey.lowercase(it) != fileStem }
                .distinctBy { StoreKey.lowercase(it) }
        } catch (e: Exception) {
            AppDirs.logger()("shared store: could not tell which store ids a save onto ${dataFile.fileName} replaces: $e")
            emptyList()
        }
    }

    /**
     * Marks every listed store as superseded by [successor], in the `.nightfront` folder beside
     * [dataFile]. The work is queued on the scheduler (see [runUpdate]).
     */
    fun recordSupersession(
        dataFile: Path,
        replaced: Collection<String>,
        successor: String,
    ) {
        // Nothing is queued for an empty list or a malformed successor.
        if (isDisabled() || !SharedStore2.isWellFormedId(successor) || replaced.isEmpty()) return

        runUpdate { recordSupersessionNow(dataFile, replaced, successor) }
    }

    private fun recordSupersessionNow(
        dataFile: Path,
        replaced: Collection<String>,
        successor: String,
    ) {
        val file = dataFile.toAbsolutePath().normalize()
        val parent = file.parent ?: return
        val markerRoot = parent.resolve(".nightfront")
        // Ids alongside the file are not recorded as superseded.
        val alongside = SharedStore2.idsAlongside(parent, file)

        for (id in replaced) {
            if (!SharedStore2.isWellFormedId(id) ||
                StoreKey.lowercase(id) == StoreKey.lowercase(successor) ||
                alongside.contains(StoreKey.lowercase(id))
            ) {
                continue
            }
            try {
                val markerDir = Files.createDirectories(markerRoot.resolve(id))
                hideFolder(markerRoot)

                val marker = markerDir.resolve("superseded-by-$successor")

                // The exists check spares the usual case an exception; the catch covers another
                // thread or process creating the marker in between.
                if (!Files.exists(marker)) {
                    try {
                        Files.createFile(marker)
                    } catch (e: FileAlreadyExistsException) {
                        // already recorded
                    }
                }
            } catch (e: Exception) {
                AppDirs.logger()(
                    "shared store: could not record that ${dataFile.fileName}'s store $id was replaced by $successor: $e",
                )
            }
        }
    }

    /**
     * Carries this computer's shared rows from the store under the document's folded name into the store
     * under its current id, for a stem document with no parent whose id differs from its folded name.
     * Returns a description of the store kinds that failed, or null.
     */
    fun carryRowsToNewStoreId(dataFile: Path): String? {
        if (isDisabled()) return null

        val key = SharedStore2.ownershipOf(dataFile) ?: return null
        // Nothing to carry when the document is not a stem, has a parent, or its id already equals
        // its folded name.
        if (!key.isStem || key.parent != null || StoreKey.lowercase(key.name) == key.foldedName) return null

        val earlierKey = StoreKey(key.path, key.foldedName, key.foldedName, false)
        val failures = ArrayList<String>()

        for (storeName in StoreSchema.kindNames) {
            try {
                // A kind whose earlier store cannot be opened is skipped, not counted as a
                // failure.
                val earlier = openNamedStore(earlierKey, storeName) ?: continue
                openNamedStore(key, storeName)?.absorb(earlier)
            } catch (e: Exception) {
                failures.add("$storeName (${e.javaClass.simpleName}: ${e.message})")
            }
        }

        return if (failures.isNotEmpty()) {
            val message =
                "this computer's shared rows of ${dataFile.fileName} could not all be carried to its new " +
                    "store id: ${failures.joinToString("; ")}; they are read from its earlier store once " +
                    "that is shared"
            AppDirs.logger()("shared store: $message")
            message
        } else {
            null
        }
    }

    /**
     * Copies the shared rows of [from]'s stores into [to]'s stores, for every store kind whose two stores
     * differ in context. Each kind is tried on its own; returns a description of the kinds that failed,
     * or null.
     */
    fun copySharedRows(
        from: Path,
        to: Path,
    ): String? {
        if (isDisabled()) return null

        val failures = ArrayList<String>()

        for (storeName in StoreSchema.kindNames) {
            try {
                val source = openLocalStore(from, storeName) ?: continue
                val target = openLocalStore(to, storeName) ?: continue

                // Two ends with the same context are the same store; nothing is copied onto
                // itself.
                if (source.key != target.key) target.copyMissingFrom(source)
            } catch (e: Exception) {
                failures.add("$storeName (${e.javaClass.simpleName}: ${e.message})")
            }
        }

        if (failures.isNotEmpty()) {
            val message =
                "the shared rows of ${from.fileName} could not all be copied to ${to.fileName}: " +
                    "${failures.joinToString("; ")}; the plan variants and seasonal plans are still saved " +
                    "under the new name"
            AppDirs.logger()("shared store: $message")
            return message
        }

        return null
    }

    /** The notice line for a folder that cannot be reached. */
    fun describeUnreachable(path: Path): String =
        "This computer's copy could not be shared for a few minutes: ${path.fileName ?: path} cannot" +
            " be reached; still trying."

    /** True when the caller is the publish thread. */
    fun isPublishThread(): Boolean = Thread.currentThread() === publishThread

    /** The exiting flag set by [configure]. */
    fun isExiting(): Boolean = exiting

    /**
     * Queues a publish of this store on the scheduler. Skipped when the store started a publish within
     * the last five seconds or already has one queued or running.
     */
    fun schedulePublish(store: SyncStore) {
        val currentTimeMillis = System.currentTimeMillis()
        val last = lastPublishedAt[store]
        // A store that never published reads as 0 and is never throttled. Example: last start at
        // 10000 and now 14000 gives 10000 > 9000, so the call is skipped.
        if ((last ?: 0L) > currentTimeMillis - 5000L) return

        // add is false when a publish is already queued or running; the store leaves the set only
        // when that job ends.
        if (!publishingNow.add(store)) return

        scheduler.execute { publishStore(store) }
    }

    /** Queues a folder check of this store on the scheduler, unless one is already waiting. */
    fun scheduleRefresh(store: SyncStore) {
        if (!folderChecking.add(store)) return
        scheduler.execute { refreshStore(store) }
    }

    /** Runs [action] on the scheduler; a failure is logged rather than thrown. */
    fun runUpdate(action: () -> Unit) {
        scheduler.execute { runLaterBody(action) }
    }

    /** Runs [action] on the scheduler (see [runUpdate]). */
    fun runLater(action: () -> Unit) = runUpdate(action)

    /**
     * Sets the publish delay (see [publishDelayMs]) and the exiting flag, and installs the exit publish
     * once when asked for, unless the `nightfront.sharedStore.noExitPublish` property is `true`.
     */
    fun configure(
        delayMs: Long?,
        publishAtExit: Boolean,
        exiting: Boolean,
    ) {
        publishDelayMs = delayMs
        this.exiting = exiting

        // Checked outside and again inside the lock, so racing callers install the hook once.
        if (!publishAtExit || exitHookInstalled || System.getProperty("nightfront.sharedStore.noExitPublish") == "true") return
        synchronized(this) {
            if (exitHookInstalled) return

            Runtime.getRuntime().addShutdownHook(
                Thread(
                    { publishAll() },
                    "nightfront-store-publish-at-exit",
                ),
            )

            exitHookInstalled = true
        }
    }

    /**
     * Enrolls a store in the session's publishes (see [openStores]) and, when a delay is configured,
     * schedules its publish unless one is already owed.
     */
    fun register(store: SyncStore) {
        openStores.add(store)

        val delayMs = publishDelayMs
        if (delayMs == null) return

        // A store with a publish already owed is not scheduled twice.
        if (scheduledPublishes.add(store)) scheduler.schedule(Runnable { retryPublish(store) }, delayMs, TimeUnit.MILLISECONDS)
    }

    /**
     * Publishes an enrolled store once. A BUSY or FAILED publish keeps the store enrolled and schedules a
     * retry; any other outcome clears its failures. Returns null when the store was not enrolled.
     */
    private fun settle(store: SyncStore): PublishOutcome? {
        // Taking the store out of openStores first lets only one caller publish it at a time: a
        // concurrent publishAll or retry finds it gone and returns null.
        if (!openStores.remove(store)) return null

        val outcome = store.publish()

        if (outcome == PublishOutcome.BUSY || outcome == PublishOutcome.FAILED) {
            // Re-enrolled so a later publishAll or retry tries it again.
            openStores.add(store)
            scheduleRetry(store)
        } else {
            clearFailures(store)
        }

        return outcome
    }

    /**
     * Records a failed publish: past [failureNoticeMs] of trouble a notice is posted, and when publishing
     * is configured a retry is scheduled after [initialBackoffMs], doubling per failure up to
     * [maxBackoffMs].
     */
    private fun scheduleRetry(store: SyncStore) {
        val now = System.currentTimeMillis()
        // putIfAbsent returns the earlier start, or null on the first failure, so the first
        // failure measures zero elapsed time and never raises the notice by itself.
        val first = firstFailureAt.putIfAbsent(store, now)

        // The notice is posted again on every failure past the threshold; setPeerNotice drops
        // repeats of an unchanged line.
        if (now - (first ?: now) >= failureNoticeMs) {
            postNotice(
                store,
                "publish",
                if (store.isReady()) {
                    describeUnreachable(
                        store.key.path,
                    )
                } else {
                    "This computer's copy could not be shared for a few minutes; still trying."
                },
            )
        }

        if (publishDelayMs == null) return
        // merge returns the new count, so the first failure gives 1 and an unshifted first delay.
        val count = failureCounts.merge(store, 1, Int::plus) ?: 1
        // Worked delays with the defaults: failure 1 waits 5000 ms, 2 waits 10000, 3 waits 20000,
        // 4 waits 40000, and from failure 5 on (80000) the wait is capped at 60000. The shift is
        // capped at 20, so a long run of failures never shifts the Long past its range.
        val delay = minOf(maxBackoffMs, initialBackoffMs shl minOf(count - 1, 20))

        // A store with a retry or scheduled publish already owed gets no second one; the owed run
        // settles it.
        if (scheduledPublishes.add(store)) {
            scheduler.schedule(Runnable { retryFailedStore(store) }, delay, TimeUnit.MILLISECONDS)
        }
    }

    /** Forgets a store's failures and withdraws its publish notice, if one was posted. */
    private fun clearFailures(store: SyncStore) {
        failureCounts.remove(store)
        // The notice is withdrawn only when a failure was recorded, so clearing a healthy store
        // fires no listeners.
        if (firstFailureAt.remove(store) != null) postNotice(store, "publish", null)
    }

    /**
     * Runs a folder probe on the probe pool under [probeTimeoutMs] and answers [PathState.UNREACHABLE]
     * on timeout. Callers with the same [probeKey] share one running probe; a finished probe is never
     * reused.
     */
    fun probeStore(
        probeKey: String,
        probe: () -> PathState,
    ): PathState {
        val toNanos = TimeUnit.MILLISECONDS.toNanos(probeTimeoutMs)
        while (true) {
            val running = probes[probeKey]

            if (running != null) {
                // A finished slot is dropped and the loop starts a fresh probe; remove(key, value)
                // leaves a newer slot alone.
                if (running.task.isDone) {
                    probes.remove(probeKey, running)
                    continue
                }
                // The deadline counts from when the running probe started, not from when this
                // caller arrived. With a 3000 ms timeout, a caller joining 2000 ms in waits at
                // most 1000 ms.
                val remainingNs = running.startedNs + toNanos - System.nanoTime()
                return if (remainingNs <= 0L) PathState.UNREACHABLE else awaitProbe(running.task, remainingNs)
            }

            val slot = ProbeSlot(FutureTask { probeOnce(probe) }, System.nanoTime())

            // Losing the putIfAbsent race loops back to join the winner's probe instead of
            // starting a second one.
            if (probes.putIfAbsent(probeKey, slot) == null) {
                try {
                    probePool.execute { finishProbe(slot, probeKey) }
                } catch (e: Exception) {
                    // Release the claim, or every later probe of this key would wait on a task that never runs.
                    probes.remove(probeKey, slot)
                    return PathState.UNREACHABLE
                }
                // A timed-out wait does not cancel the task; it keeps its probe-pool thread until
                // the folder answers.
                return awaitProbe(slot.task, toNanos)
            }
        }
    }

    private fun awaitProbe(
        task: FutureTask<PathState>,
        remainingNs: Long,
    ): PathState =
        try {
            task.get(remainingNs, TimeUnit.NANOSECONDS)
        } catch (e: Exception) {
            PathState.UNREACHABLE
        }

    /**
     * The computer names found in the store databases under [dataFolder]'s `stores` folder, each with its
     * database's last-modified time. Unreadable folders and databases are skipped.
     */
    fun listStoreStates(dataFolder: Path): List<Pair<String, Long>> {
        val storesFolder = dataFolder.resolve("stores")

        if (!Files.isDirectory(storesFolder)) return emptyList()

        return try {
            val folders =
                Files.list(storesFolder).use { stream ->
                    stream.filter { isStoreFolder(it) }.toList()
                }
            val storeFiles = ArrayList<Path>()
            for (folder in folders) {
                try {
                    val files = Files.list(folder).use { stream -> stream.filter { isStoreFile(it) }.toList() }
                    storeFiles.addAll(files)
                } catch (e: Throwable) {
                    storeFiles.addAll(emptyList())
                }
            }

            val states = ArrayList<Pair<String, Long>>()
            for (storeFile in storeFiles) {
                val pair =
                    try {
                        val meta =
                            SyncStore.openWritable(storeFile).use { connection ->
                                SyncStore.readStoreMeta(
                                    connection,
                                )
                            }
                        val slug = meta["computer_slug"]
                        if (slug != null) {
                            // A slug that does not match the computer-slug pattern is skipped like
                            // an unreadable database.
                            val validSlug = if (StoreComputer.SLUG_PATTERN.matches(slug)) slug else null
                            if (validSlug != null) Pair(validSlug, Files.getLastModifiedTime(storeFile).toMillis()) else null
                        } else {
                            null
                        }
                    } catch (e: Throwable) {
                        null
                    }
                if (pair != null) states.add(pair)
            }
            states
        } catch (e: Exception) {
            AppDirs.logger()("shared store: could not read the computer names $storesFolder states: $e")
            emptyList()
        }
    }

    /**
     * The computer names under [dataFolder] that end in `-`[suffix], most recently modified first. The
     * answer is cached per folder and suffix and reused while the `stores` folder's entry count stays
     * the same (see [folderCache]).
     */
    fun storeIdsFor(
        dataFolder: Path,
        suffix: String,
    ): List<String> {
        val storesFolder = dataFolder.resolve("stores")
        val count =
            try {
                // An unreadable or missing folder counts as 0 entries.
                Files.list(storesFolder).use { stream -> stream.count().toInt() }
            } catch (e: Throwable) {
                0
            }

        val cacheKey = dataFolder.toAbsolutePath().normalize().toString() + "|" + suffix
        val cached = folderCache[cacheKey]

        // Only the entry count is compared: a database modified inside an existing folder does not
        // refresh the order.
        if (cached != null && cached.folders == count) return cached.slugs

        val matching =
            listStoreStates(dataFolder)
                .filter { it.first.endsWith("-$suffix") }

        val mostRecentFirst = matching.sortedByDescending { it.second }

        // distinct keeps each name's first, most recent, occurrence.
        val list = mostRecentFirst.map { it.first }.distinct()
        folderCache[cacheKey] = StoreListing(count, list)

        return list
    }

    /** Settles every store this session still has enrolled; one failing store does not stop the others. */
    fun publishAll() {
        // Iterates a copy, since settle removes and re-adds stores in the set.
        for (store in openStores.toList()) {
            try {
                settle(store)
            } catch (_: Throwable) {
            }
        }
    }

    /** Sets the DOS hidden attribute where the file store supports it; failures are ignored. */
    fun hideFolder(path: Path) {
        try {
            // Only DOS-style file stores have the hidden attribute; on others this does nothing.
            if (Files.getFileStore(path).supportsFileAttributeView("dos")) Files.setAttribute(path, "dos:hidden", true)
        } catch (e: Throwable) {
            // ignored
        }
    }

    /** Registers a callback for notice changes (see [updateListeners]). */
    fun addUpdateListener(listener: () -> Unit) {
        updateListeners += listener
    }

    fun removeUpdateListener(listener: () -> Unit) {
        updateListeners -= listener
    }

    /**
     * The notices standing for [dataFolder] about any of [storeIds] (compared case-folded), ordered by
     * their line, each line once.
     */
    fun noticesFor(
        dataFolder: Path,
        storeIds: Collection<String>,
    ): List<PeerNotice> {
        val folder = dataFolder.toAbsolutePath().normalize()
        val ids = storeIds.map { StoreKey.lowercase(it) }.toSet()
        return peerNotices.values
            .filter { it.dataFolder == folder && ids.contains(StoreKey.lowercase(it.storeId)) }
            .sortedBy { it.line }
            .distinctBy { it.line }
    }

    /** Posts (or, with a null [line], withdraws) a notice under `notice:`[topic] (see [setPeerNotice]). */
    fun postNotice(
        store: SyncStore,
        topic: String,
        line: String?,
    ) {
        setPeerNotice(store, "notice:$topic", line)
    }

    /**
     * Posts a notice about [store] from [peer], or withdraws it when [line] is null. An unchanged line is
     * not posted again; a new one is logged, with [detail] in brackets when given.
     */
    fun setPeerNotice(
        store: SyncStore,
        peer: String,
        line: String?,
        detail: String? = null,
    ) {
        // The peer is part of the key, so notices on different topics for the same store stand
        // side by side.
        val noticeKey = store.key.path.toString() + "|" + store.key.name + "|" + store.storeName + "|" + peer
        val existing = peerNotices[noticeKey]

        if (line == null) {
            if (peerNotices.remove(noticeKey) != null) fireUpdateListeners()

            return
        }

        // A repeated line is neither logged nor re-stamped; the first posting time stands.
        if (existing?.line == line) return

        peerNotices[noticeKey] = PeerNotice(store.key.path, store.key.name, peer, line, Instant.now())

        AppDirs.logger()("shared store: ${store.key} (${store.storeName}): $line${if (detail != null) " [$detail]" else ""}")

        fireUpdateListeners()
    }

    /** Runs every update listener; a failing listener does not stop the others. */
    private fun fireUpdateListeners() {
        for (listener in updateListeners) {
            try {
                listener()
            } catch (_: Throwable) {
            }
        }
    }

    /** Registers a callback for [fireStoreListeners]. */
    fun addStoreListener(listener: (SyncStore) -> Unit) {
        storeListeners += listener
    }

    fun removeStoreListener(listener: (SyncStore) -> Unit) {
        storeListeners -= listener
    }

    /** Runs every store listener with [store]; a failing listener does not stop the others. */
    fun fireStoreListeners(store: SyncStore) {
        for (listener in storeListeners) {
            try {
                listener(store)
            } catch (_: Throwable) {
            }
        }
    }

    /** Queues a publish (see [schedulePublish]) of every shared store of [key]. */
    fun publishAllStores(key: StoreKey) {
        if (isDisabled()) return

        for (storeName in StoreSchema.kindNames) {
            try {
                openNamedStore(key, storeName)?.let { store -> schedulePublish(store) }
            } catch (_: Throwable) {
            }
        }
    }

    private fun runLaterBody(action: () -> Unit) {
        try {
            action()
        } catch (e: Exception) {
            AppDirs.logger()("shared store: a queued store update failed: $e")
        }
    }

    /**
     * The thread is recorded so isPublishThread can recognize it; as a daemon it does not keep the
     * JVM alive at exit.
     */
    private fun newPublishThread(runnable: Runnable): Thread = Thread(runnable, "nightfront-store-publish").apply { isDaemon = true }.also { publishThread = it }

    private fun newScheduler(): ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor(::newPublishThread)

    /**
     * Daemon, so a probe stuck on an unanswering folder does not keep the JVM alive.
     */
    private fun newFolderCheckThread(runnable: Runnable): Thread =
        Thread(
            runnable,
            "nightfront-store-folder-check",
        ).apply { isDaemon = true }

    private fun newProbePool(): ExecutorService =
        Executors.newCachedThreadPool { newFolderCheckThread(it) }

    /**
     * Any throw becomes UNREACHABLE, so a probe that fails answers the same as one that times out.
     */
    private fun probeOnce(probe: () -> PathState): PathState =
        try {
            probe()
        } catch (e: Throwable) {
            PathState.UNREACHABLE
        }

    private fun finishProbe(
        slot: ProbeSlot,
        probeKey: String,
    ) {
        try {
            slot.task.run()
        } finally {
            // Removed in finally so the next caller after this probe ends starts a new one;
            // remove(key, slot) never removes a slot another caller put in since.
            probes.remove(probeKey, slot)
        }
    }

    private fun publishStore(store: SyncStore) {
        try {
            lastPublishedAt[store] = System.currentTimeMillis()
            try {
                store.listCopies2()
            } catch (_: Throwable) {
            }
        } finally {
            // Cleared in finally, so a job that throws does not block every later publish of the
            // store.
            publishingNow.remove(store)
        }
    }

    private fun refreshStore(store: SyncStore) {
        try {
            store.hasAnySource()
        } catch (_: Throwable) {
        } finally {
            folderChecking.remove(store)
        }
    }

    /**
     * Frees the owed slot before settling, so a failure inside settle can schedule the next retry.
     */
    private fun retryPublish(store: SyncStore) {
        scheduledPublishes.remove(store)
        settle(store)
    }

    private fun retryFailedStore(store: SyncStore) {
        scheduledPublishes.remove(store)
        settle(store)
    }

    private fun holdsStore(
        store: SyncStore,
        entry: Map.Entry<String, SyncStore>,
    ): Boolean = entry.value === store

    private fun createStore(
        key: StoreKey,
        schema: StoreSchema,
        computer: StoreComputer,
        dataFolder: Path,
        mapKey: String,
    ): SyncStore = SyncStore(key, schema, computer, dataFolder)

    private fun isStoreFolder(path: Path): Boolean = Files.isDirectory(path)

    private fun isStoreFile(path: Path): Boolean = Files.isRegularFile(path) && storeFilePattern.matches(path.fileName.toString())
}
