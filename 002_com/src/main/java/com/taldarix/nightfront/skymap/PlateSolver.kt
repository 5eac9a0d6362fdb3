package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.util.readableMessage
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Settles where each image lands on the map.
 *
 * In order:
 *
 *  1. an image's own WCS header, read from the files beside it when it is posted;
 *  2. ASTAP against the gallery's display copy, then against a linear master
 *     when one is set;
 *  3. PixInsight, when it is set up;
 *  4. astrometry.net, when the entry asks for it.
 *
 * A placement found by a solver is offered, not written, until it is accepted.
 */
internal class PlateSolver(
    private val gallery: GalleryStore,
    private val limiter: DecodeExecutor,
    private val astap: PlateSolver4?,
    private val onlineSolverProvider: () -> ViewRenderer?,
    private val objectResolver: ObjectResolver,
    private val onEvicted: (String) -> Unit = {},
    private val clock: () -> Instant = { Instant.now() },
    private val onChanged: (String) -> Unit = {},
    private val imageReader: (Path) -> PreviewImageProvider = { path -> ImageFileLoader(path) },
    private val onSolved: (String) -> Unit = {},
    private val onEntryUpdated: (GalleryEntry) -> Unit = {},
    private val pixInsight: PlateSolver2? = null,
) {

    // Guards pendingTasks and attempts, along with the placements and messages writes that must
    // agree with a task's validity check.
    private val lock = Any()

    /**
     * Every queued and running solve, grouped by the entry it solves.
     * A task missing from its group was cancelled.
     */
    private val pendingTasks = HashMap<String, MutableList<SolveTask>>()

    /**
     * A per-entry generation: cancelling bumps it, so tasks started before the
     * cancel no longer count as active.
     */
    private val attempts = HashMap<String, Int>()

    /** Found placements, awaiting acceptance. Writes happen under [lock]. */
    private val placements = ConcurrentHashMap<String, PlacementOutcome>()

    /** Hints set here; they win over the entry's own. */
    private val solveHints = ConcurrentHashMap<String, PlacementHints>()

    /** A linear master to solve, with its scale. */
    private val scaleOverrides = ConcurrentHashMap<String, ScaleOverride>()

    /** Per-entry last-failure messages. */
    private val messages = ConcurrentHashMap<String, String>()

    /** What ASTAP had to say about the entry. */
    private val astapMessages = ConcurrentHashMap<String, String>()

    /** What PixInsight had to say about the entry. */
    private val pixInsightMessages = ConcurrentHashMap<String, String>()

    /** Posts in flight. */
    private val inFlight = AtomicInteger()

    /** Posting and local solving run on one thread; online requests on another. */
    private val solveExecutorLazy = lazy { createSolveExecutor() }
    // Each executor is created on first use and runs one daemon thread.
    private val solveExecutor: ExecutorService get() = solveExecutorLazy.value
    private val onlineExecutorLazy = lazy { createOnlineExecutor() }
    private val onlineExecutor: ExecutorService get() = onlineExecutorLazy.value

    /**
     * Posts [g] to the gallery off the calling thread. The returned future
     * completes with the outcome and the object names that could not be resolved.
     */
    fun post(g: PlacementPost): CancellableFuture {
        val workerStarted = AtomicBoolean(false)
        val cancelled = AtomicBoolean(false)
        val decodeTask = AtomicReference<DecodeExecutor.DecodeTask?>(null)
        val future = CancellableFuture { request ->
            cancelled.set(true)
            decodeTask.get()?.cancel()
            // Once the worker has started, it completes the future itself. Before that the decode
            // task may never run, so the cancel has to complete it here.
            if (!workerStarted.get()) request.future.complete(Posted(Outcome.Failure("Posting was cancelled."), emptyList()))
        }
        inFlight.incrementAndGet()
        // Runs on every completion, a cancel included, so the count always comes back down.
        future.future.whenComplete { _, _ -> inFlight.decrementAndGet() }
        try {
            solveExecutor.execute {
                var handedOff = false
                try {
                    if (cancelled.get()) return@execute
                    val targets = resolveTargets(g)
                    // Checked again after name resolution, so a cancel during it never queues a
                    // decode.
                    if (cancelled.get()) return@execute
                    decodeTask.set(limiter.submit {
                        val decode = this
                        workerStarted.set(true)
                        try {
                            if (cancelled.get()) {
                                future.future.complete(Posted(Outcome.Failure("Posting was cancelled."), emptyList()))
                            } else {
                                future.future.complete(runPost(g, targets) {
                                    // Gives up the decode slot partway through the add, but only
                                    // when another task is waiting for one.
                                    limiter.yieldPoint(decode)
                                })
                            }
                        } catch (e: Exception) {
                            future.future.complete(Posted(Outcome.Failure("Could not post ${g.request.title}: ${e.message}"), emptyList()))
                        } finally {
                            // The future keeps its first completion, so this lands only when
                            // nothing above completed it, such as when an Error escapes the
                            // worker.
                            future.future.complete(Posted(Outcome.Failure("Posting stopped."), emptyList()))
                        }
                    })
                    // From here the decode worker owns completing the future, so the finally below
                    // leaves it alone.
                    handedOff = true
                    // A cancel that ran before decodeTask was set found nothing to cancel, so the
                    // check is repeated once the handle exists.
                    if (cancelled.get()) decodeTask.get()?.cancel()
                } catch (e: RejectedExecutionException) {
                    future.future.complete(Posted(Outcome.Failure("Posting stopped: the gallery is closing."), emptyList()))
                } catch (e: Exception) {
                    future.future.complete(Posted(Outcome.Failure("Could not post ${g.request.title}: ${e.message}"), emptyList()))
                } finally {
                    if (!handedOff) {
                        future.future.complete(Posted(Outcome.Failure("Posting stopped."), emptyList()))
                    }
                }
            }
        } catch (e: RejectedExecutionException) {
            future.future.complete(Posted(Outcome.Failure("Posting stopped: the gallery is closing."), emptyList()))
        }
        return future
    }

    /** Resolves the names in [g] that the request does not already carry as objects. */
    private fun resolveTargets(g: PlacementPost): ResolvedTargets {
        val known = g.request.objects.map { it.name.trim().lowercase() }.toSet()
        val resolved = ArrayList<GalleryObject>()
        val unresolved = ArrayList<String>()
        // For example, " M31", "m31" and "" leave one name, M31. A name already among
        // request.objects, in any case, is skipped.
        val names = g.typedObjects
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }
        for (name in names) {
            if (name.lowercase() in known) continue
            // Resolver errors and non-finite coordinates both count as unresolved.
            val found = runCatching { objectResolver.resolve(name) }.getOrNull()
                ?.takeIf { it.raDeg.isFinite() && it.decDeg.isFinite() }
            if (found != null) resolved.add(found) else unresolved.add(name)
        }
        return ResolvedTargets(resolved, unresolved)
    }

    private fun runPost(g: PlacementPost, targets: ResolvedTargets, yieldSlot: () -> Unit): Posted {
        val request = g.request
        val resolved = targets.resolved
        val unresolved = targets.unresolved
        // A placement in the request wins. Otherwise the image's own header is looked for in the
        // files beside it.
        val placement = request.placement
            ?: ImageFileLoader(request.original).size()?.let { (width, height) ->
                findHeaderPlacement(request.original, width, height, g.siblings)
            }
        // Hints matter only for an unplaced image; a placed one gets empty hints.
        val hints = if (placement == null) g.hints.validated() else PlacementHints()
        // solveOnlineIfAstapFails is set to true or null, never false. With null, the chain stops
        // after PixInsight.
        val outcome = gallery.importPicture(
            request.copy(
                objects = request.objects + resolved,
                placement = placement,
                hintScaleArcsecPerPx = hints.scaleArcsecPerPx,
                hintRaDeg = hints.raDeg,
                hintDecDeg = hints.decDeg,
                solveOnlineIfAstapFails = if (placement == null && g.solveOnlineIfAstapFails) true else null,
            ),
            imageReader(request.original),
            yieldSlot,
        )
        if (outcome is Outcome.OutcomeSuccess && outcome.value.isUnplaced) {
            val id = outcome.value.id
            // Stored before solveWithAstap so that the linear master pass sees it.
            g.linearMaster?.let { scaleOverrides[id] = it }
            solveWithAstap(id)
        }
        if (outcome is Outcome.OutcomeSuccess) {
            // A failing listener does not change the posted outcome.
            runCatching { onEntryUpdated(outcome.value) }
        }
        return Posted(outcome, unresolved)
    }

    fun findHeaderPlacement(path: Path, pixelWidth: Int, pixelHeight: Int, siblings: List<Path>?): Placement? {
        // A null siblings list means the folder is scanned; an empty list means nothing is
        // checked.
        val names = siblings ?: siblingsOf(path)
        for (sibling in names) {
            if (!Files.isRegularFile(sibling)) continue
            val result = when (extensionOf(sibling)) {
                in FITS_EXTENSIONS -> FrameFormats.parseFitsFile(sibling, ScanDirection.BOTTOM_UP, pixelWidth, pixelHeight)
                "xisf" -> FrameFormats.parseXisfFile(sibling, ScanDirection.BOTTOM_UP, pixelWidth, pixelHeight)
                "wcs" -> FrameFormats.detectAndParseTextHeaderFile(sibling, pixelWidth, pixelHeight) ?: continue
                else -> continue
            }
            // The first sibling whose plate matches the image size wins, in list order.
            if (result is WcsReadResult.ReadSuccess && result.wcs.width == pixelWidth && result.wcs.height == pixelHeight) {
                // sipPresent is true or null, never false.
                return Placement(
                    wcs = result.wcs,
                    source = "header-wcs",
                    placedAtUtc = clock().toString(),
                    sipDropped = if (result.sipPresent) true else null,
                )
            }
        }
        return null
    }

    /**
     * Stores hints and a scale override for [id], then solves it again, starting with ASTAP.
     */
    fun setSolution(id: String, hints: PlacementHints? = null, scaleOverride: ScaleOverride? = null) {
        if (hints != null) solveHints[id] = hints.validated()
        if (scaleOverride != null) scaleOverrides[id] = scaleOverride
        pixInsight?.release()
        // onChanged fires only when a message was actually removed.
        messages.remove(id)?.let { onChanged(id) }
        solveWithAstap(id)
    }

    /**
     * Requests an immediate online solve for the specified entry.
     */
    fun requestOnlineSolve(id: String, hints: PlacementHints? = null) {
        if (hints != null) solveHints[id] = hints.validated()
        messages.remove(id)
        // Goes straight to the online solver, whether or not the entry is flagged for it.
        startTask(id, SolverBackend.ONLINE) { runOnline(it) }
    }

    /**
     * Forgets the hints set for [id].
     */
    fun clearHints(id: String) {
        solveHints.remove(id)
    }

    /** Solves every unplaced entry that has no solve queued or running. */
    fun resolveAll() {
        for (entry in gallery.entries()) {
            if (!entry.isUnplaced) continue
            // Entries with a solve queued or running are left alone.
            val idle = synchronized(lock) { pendingTasks[entry.id].isNullOrEmpty() }
            if (!idle) continue
            val worthTrying = hintsFor(entry).scaleArcsecPerPx != null
                || scaleOverrides[entry.id]?.scale != null
            if (worthTrying) solveWithAstap(entry.id)
            else setAstapMessage(entry.id, "ASTAP was not tried: no image scale. Give the scale in ″/px, or pick an imaging system.")
        }
    }

    /** The latest message for [id] — each solver's verdict, joined; null when there is none. */
    fun getStatusMessage(id: String): String? {
        // ASTAP's line comes first, then PixInsight's.
        val lines = listOfNotNull(astapMessages[id], pixInsightMessages[id])
        return if (lines.isEmpty()) null else lines.joinToString(" ")
    }

    private fun setAstapMessage(id: String, message: String?) {
        val old = if (message == null) astapMessages.remove(id) else astapMessages.put(id, message)
        // Notifies only on a real change, so removing an absent message is silent.
        if (old != message) onChanged(id)
    }

    private fun setPixInsightMessage(id: String, message: String?) {
        val old = if (message == null) pixInsightMessages.remove(id) else pixInsightMessages.put(id, message)
        if (old != message) onChanged(id)
    }

    private fun clearMessages(id: String) {
        setAstapMessage(id, null)
        setPixInsightMessage(id, null)
    }

    private fun solveWithAstap(id: String) {
        // Each new chain clears PixInsight's earlier verdict.
        setPixInsightMessage(id, null)
        if (astap == null) {
            setAstapMessage(id, "ASTAP was not tried: ASTAP is not set up (App settings › Paths).")
            solveWithPixInsight(id)
            return
        }
        setAstapMessage(id, null)
        startTask(id, SolverBackend.ASTAP) { runAstap(it) }
    }

    /** After ASTAP: PixInsight, in front of the online solver. */
    private fun solveWithPixInsight(id: String) {
        if (pixInsight != null) startTask(id, SolverBackend.PIXINSIGHT) { runPixInsight(it) }
        else solveOnline(id)
    }

    private fun solveOnline(id: String) {
        val entry = gallery.entry(id) ?: return
        // Only an entry flagged true goes online; otherwise the chain ends here.
        if (entry.solveOnlineIfAstapFails == true) {
            startTask(id, SolverBackend.ONLINE) { runOnline(it) }
        }
    }

    private fun hintsFor(entry: GalleryEntry): PlacementHints =
        solveHints[entry.id] ?: PlacementHints.fromEntry(entry)

    private fun withHints(id: String, hints: PlacementHints) {
        gallery.updateEntry(id) { entry ->
            entry.copy(
                hintScaleArcsecPerPx = hints.scaleArcsecPerPx,
                hintRaDeg = hints.raDeg,
                hintDecDeg = hints.decDeg,
            )
        }
    }

    /** Writes the hints set here onto the entry when they differ from its own. */
    private fun refreshHints(id: String) {
        val hints = solveHints[id] ?: return
        val entry = gallery.entry(id) ?: return
        if (PlacementHints.fromEntry(entry) != hints) withHints(id, hints)
    }

    private fun runAstap(task: SolveTask) {
        refreshHints(task.entryId)
        val entry = gallery.entry(task.entryId) ?: return
        val png = gallery.imagePath(task.entryId)
        if (png == null || !Files.isRegularFile(png)) return setAstapMessage(task.entryId, "ASTAP was not tried: the gallery copy of this image is missing.")

        val hints = hintsFor(entry)
        val coods = coordinatesFor(hints, entry)

        val ast = astap
        if (ast == null) {
            setAstapMessage(task.entryId, "ASTAP was not tried: ASTAP is not set up (App settings › Paths).")
            return solveWithPixInsight(task.entryId)
        }

        // Whether ASTAP ran, and why it could not place the image (if it could not).
        var tried = false
        var failure: String? = null
        fun noteFailure(line: String) {
            if (SolveMessages.isNoSolution(failure)) failure = line
        }

        // The display copy first.
        if (coods != null && hints.scaleArcsecPerPx != null) {
            tried = true
            setAstapMessage(task.entryId, null)
            // scaleFor converts the scale to the display copy. For example, 1.2″/px on a 6000 px
            // tall original shown 1500 px tall gives 4.8″/px.
            val outcome = ast.solve(AstapSolveRequest(
                entryId = task.entryId,
                source = png,
                scaleArcsecPerPx = scaleFor(hints.scaleArcsecPerPx, entry),
                raDeg = coods.first,
                decDeg = coods.second,
            ), task.budget)
            // A solve cancelled while ASTAP ran neither publishes nor moves on to the next solver.
            if (!isActive(task)) return
            when (outcome) {
                is SolveOutcome.SolveNotAvailable -> return reportAstapError(task.entryId, outcome)
                is SolveOutcome.AstapSolved -> {
                    // A plate for another grid size would misplace the image. It is noted as a
                    // failure, and the linear master is tried next.
                    if (outcome.wcs.width == entry.width && outcome.wcs.height == entry.height) {
                        return publishPlacement(task, PlacementOutcome.Placed(task.entryId, outcome.toPlacement(nowText()), "display-copy"))
                    }
                    noteFailure("ASTAP solved a different image size than this one.")
                }
                is SolveOutcome.SolveFailed -> noteFailure(SolveMessages.describeSolveFailure(outcome))
            }
        }

        // Then the linear master, when one is set.
        val override = scaleOverrides[task.entryId]
        // The master takes the hint scale as given, without scaleFor, when it has no scale of its
        // own.
        val overrideScale = override?.scale ?: hints.scaleArcsecPerPx
        if (override != null && coods != null && overrideScale != null) {
            tried = true
            setAstapMessage(task.entryId, null)
            val outcome = ast.solve(AstapSolveRequest(
                entryId = task.entryId,
                source = override.path,
                scaleArcsecPerPx = overrideScale,
                raDeg = coods.first,
                decDeg = coods.second,
            ), task.budget)
            if (!isActive(task)) return
            when (outcome) {
                is SolveOutcome.SolveNotAvailable -> return reportAstapError(task.entryId, outcome)
                is SolveOutcome.AstapSolved -> {
                    // Solved on the original's grid: bring the plate to the display copy.
                    if (outcome.wcs.width == (entry.original?.width ?: entry.width)
                        && outcome.wcs.height == (entry.original?.height ?: entry.height)) {
                        // The match is against the entry's own size when it has no original. shift
                        // then fits the plate to the display copy's width and height.
                        val placement = outcome.toPlacement(nowText())
                        val shifted = placement.copy(wcs = placement.wcs.rescaled(entry.width, entry.height))
                        return publishPlacement(task, PlacementOutcome.Placed(task.entryId, shifted, "linear-master"))
                    }
                    // Another grid: offer the master's plate as it is.
                    return publishPlacement(task, PlacementOutcome.MasterReference(task.entryId, outcome.wcs, override.path))
                }
                is SolveOutcome.SolveFailed -> noteFailure(SolveMessages.describeSolveFailure(outcome))
            }
        }

        if (!isActive(task)) return
        // Say why ASTAP was not tried, or why it found nothing.
        if (!tried) {
            setAstapMessage(task.entryId, when {
                // Not tried while a scale is known means the position was missing, which is why
                // the else covers that case.
                overrideScale == null -> "ASTAP was not tried: no image scale. Give the scale in ″/px, or pick an imaging system."
                else -> "ASTAP was not tried: no position. Name an object in the image, or give RA/Dec."
            })
        } else setAstapMessage(task.entryId, failure ?: "ASTAP found no solution.")
        // Runs after any ASTAP pass that published nothing, whether ASTAP was tried or not.
        solveWithPixInsight(task.entryId)
    }

    /** Ends the local attempt and moves on: PixInsight, or the online solver if it is off. */
    private fun reportAstapError(id: String, error: SolveOutcome.SolveNotAvailable) {
        setAstapMessage(id, SolveMessages.describeSkip(error))
        solveWithPixInsight(id)
    }

    private fun runPixInsight(task: SolveTask) {
        refreshHints(task.entryId)
        val entry = gallery.entry(task.entryId) ?: return
        val solver = pixInsight ?: return

        val image = gallery.imagePath(task.entryId)
        // A missing copy still ends in solveOnline, with a NotTried line.
        val result = if (image == null || !Files.isRegularFile(image)) {
            PixInsightResult.NotTried("PixInsight was not tried: the gallery copy of this image is missing.")
        } else {
            val hints = hintsFor(entry)
            val coods = coordinatesFor(hints, entry)
            // Solver exceptions become a Failed line, so the chain goes on.
            runCatching {
                solver.solve(PixInsightSolveRequest(
                    entryId = task.entryId,
                    source = image,
                    widthPx = entry.width,
                    heightPx = entry.height,
                    scaleArcsecPerPx = hints.scaleArcsecPerPx?.let { scaleFor(it, entry) },
                    raDeg = coods?.first,
                    decDeg = coods?.second,
                ), task.budget)
            }.getOrElse { cause ->
                PixInsightResult.Failed(PixInsightMessages.timeoutMessage(cause.readableMessage()))
            }
        }
        if (!isActive(task)) return

        when (result) {
            is PixInsightResult.Solved -> if (result.wcs.width == entry.width && result.wcs.height == entry.height) {
                setPixInsightMessage(task.entryId, null)
                return publishPlacement(task, PlacementOutcome.Placed(task.entryId, result.toPlacement(nowText()), "pixinsight"))
            } else {
                setPixInsightMessage(task.entryId, "PixInsight solved a different image size than this one.")
            }
            is PixInsightResult.NotTried -> setPixInsightMessage(task.entryId, result.line)
            is PixInsightResult.Failed -> setPixInsightMessage(task.entryId, result.line)
        }
        solveOnline(task.entryId)
    }

    private fun runOnline(task: SolveTask) {
        try {
            refreshHints(task.entryId)
            val entry = gallery.entry(task.entryId) ?: return
            // The request is built here; only sending it runs on the online thread.
            val render = onlineSolverProvider() ?: return recordFailure(task, "Online solving is not available.")

            val png = gallery.imagePath(task.entryId)
            if (png == null || !Files.isRegularFile(png)) return recordFailure(task, "The gallery copy of this image is missing.")

            val hints = hintsFor(entry)
            val coods = coordinatesFor(hints, entry)

            val callable = render.createRenderer(AstrometryNetRequest(
                source = png,
                scaleArcsecPerPx = hints.scaleArcsecPerPx?.let { scaleFor(it, entry) },
                raDeg = coods?.first,
                decDeg = coods?.second,
            ))
            if (!isActive(task)) return

            // Claimed: the online thread removes the task once the request is done.
            task.claimed = true
            try {
                onlineExecutor.execute {
                    try {
                        if (!isActive(task)) return@execute
                        // Checked before and after sending, so a cancel while waiting drops the
                        // answer.
                        val result = callable.send(task.id)
                        if (!isActive(task)) return@execute
                        handleOnlineResult(task, entry, result)
                    } catch (e: Throwable) {
                        recordFailure(task, "The online solve failed: ${e.readableMessage()}")
                    } finally {
                        // The online thread always removes the claimed task, whatever the result.
                        removeTask(task)
                    }
                }
            } catch (e: RejectedExecutionException) {
                // The gallery is closing.
                task.claimed = false
                recordFailure(task, "The online solve could not start: the gallery is closing.")
            }
            return
        } catch (e: Throwable) {
            recordFailure(task, "The online solve failed: ${e.readableMessage()}")
        }
    }

    private fun handleOnlineResult(task: SolveTask, entry: GalleryEntry, result: AstrometryNetResult) {
        if (!isActive(task)) return
        when (result) {
            is AstrometryNetResult.AstrometryNetSolved -> {
                // A mismatched grid is recorded as a failure, not offered.
                if (result.wcs.width != entry.width || result.wcs.height != entry.height) {
                    recordFailure(task, "astrometry.net answered for a ${result.wcs.width}×${result.wcs.height} grid, not this image's.")
                } else {
                    publishPlacement(task, PlacementOutcome.Placed(task.entryId, result.toPlacement(nowText()), "online"))
                }
            }
            is AstrometryNetResult.AstrometryNoApiKey -> recordFailure(task, "No astrometry.net API key is set (App settings).")
            is AstrometryNetResult.AstrometryFailed -> recordFailure(task, result.detail)
        }
        // After an answer, or a failure that is not down to the input, hints,
        // login or a cancel, the entry stops asking for the online solver.
        if (isRetryable(result) && isActive(task)) {
            val current = gallery.entry(task.entryId)
            // Written only while the flag is still set, so an entry already cleared is not updated
            // again.
            if (current?.solveOnlineIfAstapFails == true) {
                gallery.updateEntry(task.entryId) { entry -> entry.copy(solveOnlineIfAstapFails = null) }
            }
        }
    }

    // True means the online flag is cleared: on a solve, and on failures outside
    // NON_RETRYABLE_ERRORS. A missing API key keeps the flag.
    private fun isRetryable(result: AstrometryNetResult): Boolean = when (result) {
        is AstrometryNetResult.AstrometryNetSolved -> true
        is AstrometryNetResult.AstrometryNoApiKey -> false
        is AstrometryNetResult.AstrometryFailed -> result.reason !in NON_RETRYABLE_ERRORS
    }

    private fun recordFailure(task: SolveTask, detail: String) {
        synchronized(lock) {
            // The same rule as publishPlacement applies here: a stale task leaves no message.
            if (!isValidTask(task)) return
            messages[task.entryId] = detail
        }
        onChanged(task.entryId)
    }

    private fun coordinatesFor(hints: PlacementHints, entry: GalleryEntry): Pair<Double, Double>? {
        // Hints count only when both RA and Dec are given. Otherwise the first object's
        // coordinates are used, or null when there are no objects.
        hints.raDeg?.let { ra ->
            hints.decDeg?.let { dec -> return ra to dec }
        }
        return entry.objects.firstOrNull()?.let { it.raDeg to it.decDeg }
    }

    private fun nowText(): String = clock().toString()

    /** The scale at the display copy's size, given the scale at the original's. */
    private fun scaleFor(scaleArcsecPerPx: Double, entry: GalleryEntry): Double =
        scaleArcsecPerPx * (entry.original?.height ?: entry.height) / entry.height

    /** Peeks at the placement that's waiting for acceptance. */
    fun getPlacement(id: String): PlacementOutcome? = placements[id]

    /** Peeks at the failure message. */
    fun getFailure(id: String): String? = messages[id]

    /**
     * Accepts a pending placement. Grants the placement to the gallery entry and
     * clears any residual messaging.
     */
    fun acceptPlacement(id: String): Outcome<GalleryEntry> {
        // Only a Placed offer can be accepted; a MasterReference gets the failure.
        val placed = placements[id] as? PlacementOutcome.Placed
            ?: return Outcome.Failure("No placement is on offer for this image.")
        // The offer stays when saving failed.
        val landed = gallery.setPlacement(id, placed.placement)
        if (landed is Outcome.OutcomeSuccess) {
            // Removes only this exact offer, so one published after it was read stays on offer.
            placements.remove(id, placed)
            clearMessages(id)
            onChanged(id)
        }
        return landed
    }

    /**
     * Dismisses a pending placement.
     */
    fun dismissPlacement(id: String) {
        // Notifies only when an offer was actually there.
        if (placements.remove(id) != null) onChanged(id)
    }

    /**
     * Applies a placement directly to the gallery; null when there is none to apply.
     */
    fun applyPlacement(id: String, placement: Placement?): Outcome<GalleryEntry>? {
        val landed = if (placement != null) {
            val r = gallery.setPlacement(id, placement)
            // Messages are cleared only when the write succeeded; any pending offer stays.
            if (r is Outcome.OutcomeSuccess) clearMessages(id)
            r
        } else null
        return landed
    }

    /** Holds [e] as the entry's offer, replacing any earlier one, and tells the world. */
    private fun publishPlacement(task: SolveTask, e: PlacementOutcome) {
        synchronized(lock) {
            // A cancelled task, or one from before the last cancelTasks, never posts an offer.
            // onChanged runs outside the lock.
            if (!isValidTask(task)) return
            placements[e.entryId] = e
        }
        onChanged(e.entryId)
    }

    /**
     * Retrieves the status of queued/running solving operations.
     */
    fun getQueue(id: String): List<PlacementActivity> = synchronized(lock) {
        val tasks = pendingTasks[id] ?: emptyList()
        tasks.map { PlacementActivity(it.kind, it.sent) }
    }

    /**
     * Cancels all tasks for an entry; tasks started before this no longer count.
     */
    fun cancelTasks(id: String) {
        val running = synchronized(lock) {
            // The generation bump and the list removal share one lock, so a task is either
            // cancelled here or starts under the new generation.
            attempts[id] = (attempts[id] ?: 0) + 1
            pendingTasks.remove(id) ?: emptyList()
        }
        // Cancelled outside the lock, since cancel can run the onCancel hook into the limiter.
        for (task in running) task.cancel()
        if (running.isNotEmpty()) onChanged(id)
    }

    /**
     * Removes [id] from the gallery and forgets its solver state.
     *
     * @param id entry key.
     * @return result of the removal.
     */
    fun commitPlacement(id: String): Outcome<RemovedEntry> {
        val outcome = gallery.removeEntry(id)
        if (outcome is Outcome.OutcomeSuccess) {
            resetEntry(id, detachImage = false)
            // onSolved runs only when the removed image is no longer referenced, and its failures
            // are ignored.
            if (!outcome.value.isStillReferenced) runCatching { onSolved(id) }
        }
        return outcome
    }

    /**
     * Links the entry to another image file.
     *
     * @param id entry key.
     * @param newPath physical file path.
     * @return reattached details.
     */
    fun attachImage(id: String, newPath: Path): Outcome<RelinkedEntry> {
        val result = gallery.relink(id, newPath)
        // detachImage=true keeps the hints and scale override for the new file.
        if (result is Outcome.OutcomeSuccess) resetEntry(id, detachImage = true)
        return result
    }

    /**
     * Flushes solver data states for a given entry; hints stay when [detachImage] is true.
     */
    private fun resetEntry(id: String, detachImage: Boolean) {
        // Cancelling first bumps the generation, so a running solve can no longer publish an offer
        // or a failure after the state below is cleared.
        cancelTasks(id)
        synchronized(lock) {
            // Cleared under the lock so this cannot interleave with publishPlacement or
            // recordFailure writing the same maps.
            placements.remove(id)
            messages.remove(id)
            astapMessages.remove(id)
            pixInsightMessages.remove(id)
        }
        if (!detachImage) {
            solveHints.remove(id)
            scaleOverrides.remove(id)
        }
        runCatching { onEvicted(id) }
        onChanged(id)
    }

    /**
     * Stops both executors, if they were ever started.
     */
    fun shutdown() {
        // The check avoids creating an executor just to stop it. shutdownNow also interrupts
        // running work.
        if (solveExecutorLazy.isInitialized()) solveExecutor.shutdownNow()
        if (onlineExecutorLazy.isInitialized()) onlineExecutor.shutdownNow()
    }

    /** Cancels every queued and running solve for every entry. */
    fun cancelAll() {
        // The keys are copied under the lock, because cancelTasks changes the map.
        val ids = synchronized(lock) { pendingTasks.keys.toList() }
        for (id in ids) cancelTasks(id)
    }

    private fun startTask(id: String, kind: SolverBackend, body: (SolveTask) -> Unit): SolveTask {
        // The task is registered with the current generation before it is submitted, so a
        // cancelTasks that runs before the body starts still finds it.
        val task = synchronized(lock) {
            val generation = attempts[id] ?: 0
            val started = SolveTask(entryId = id, kind = kind, attempt = generation)
            pendingTasks.getOrPut(id) { mutableListOf() }.add(started)
            started
        }
        task.handle = limiter.submit { startSolveTask(task, id, body, this) }
        // This is the same gap as in post: a cancel between registration and this assignment found
        // no handle to cancel.
        if (task.isCancelled) task.handle?.cancel()
        onChanged(id)
        return task
    }

    private fun startSolveTask(task: SolveTask, id: String, body: (SolveTask) -> Unit, decode: DecodeExecutor.DecodeTask) {
        task.handle = decode
        // Until this point the hook does nothing. From here, a cancel frees the slot when another
        // task is waiting.
        task.setOnCancel { if (limiter.isOnDecodeThread) limiter.yieldPoint(decode) }
        try {
            if (!task.isCancelled) {
                // Marks the task as running in getQueue.
                task.sent = true
                onChanged(id)
                body(task)
            }
        } finally {
            // A claimed online task is removed by the online thread instead.
            if (!task.claimed) removeTask(task)
        }
    }

    private fun removeTask(task: SolveTask) {
        val removed = synchronized(lock) {
            val tasks = pendingTasks[task.entryId]
            if (tasks != null) {
                val removed = tasks.remove(task)
                // Empty lists are dropped, so resolveAll and cancelAll see only entries that still
                // have work.
                if (tasks.isEmpty()) pendingTasks.remove(task.entryId)
                removed
            } else false
        }
        // This is false when cancelTasks already took the list, so no second change notice goes
        // out.
        if (removed) onChanged(task.entryId)
    }

    private fun isActive(task: SolveTask): Boolean = synchronized(lock) { isValidTask(task) }

    // Callers hold lock, so the cancel flag and the generation are read together.
    private fun isValidTask(task: SolveTask): Boolean =
        !task.isCancelled && (attempts[task.entryId] ?: 0) == task.attempt

    companion object {
        /**
         * Failures that leave the entry's online flag set, so the online solver can be asked
         * again.
         */
        private val NON_RETRYABLE_ERRORS = setOf(
            SolveErrorKind.BAD_INPUT,
            SolveErrorKind.BAD_HINTS,
            SolveErrorKind.ENCODING_FAILED,
            SolveErrorKind.LOGIN_FAILED,
            SolveErrorKind.CANCELLED,
        )

        private val FITS_EXTENSIONS = setOf("fit", "fits", "fts")

        private fun newSolveThread(runnable: Runnable): Thread =
            Thread(runnable, "sky-resolve").apply { isDaemon = true }

        private fun createSolveExecutor(): ExecutorService =
            Executors.newSingleThreadExecutor(::newSolveThread)

        private fun newOnlineThread(runnable: Runnable): Thread =
            Thread(runnable, "sky-online").apply { isDaemon = true }

        private fun createOnlineExecutor(): ExecutorService =
            Executors.newSingleThreadExecutor(::newOnlineThread)

        /**
         * The files beside [path] with the same base name that may carry a plate:
         * FITS first, then XISF, then `.wcs`. Empty when the folder cannot be listed.
         */
        fun siblingsOf(path: Path): List<Path> {
            val parent = path.toAbsolutePath().parent ?: return emptyList()
            val name = path.fileName.toString()
            // A name without a dot uses the whole name as its base.
            val base = name.substringBeforeLast('.', name)
            // Any listing error yields an empty list; use closes the directory stream.
            return runCatching {
                Files.list(parent).use { children ->
                    children
                        .filter { candidate ->
                            val candidateName = candidate.fileName.toString()
                            // For example, for M42.png the files m42.fits, M42.xisf and M42.wcs
                            // qualify, in that order; M42.png itself does not.
                            val isSibling = candidateName != name
                                && candidateName.substringBeforeLast('.', candidateName)
                                    .equals(base, ignoreCase = true)
                            val ext = extensionOf(candidate)
                            isSibling && (ext in FITS_EXTENSIONS || ext == "xisf" || ext == "wcs")
                        }
                        .sorted(compareBy<Path>({ pathRank(it) }, { it.fileName.toString() }))
                        .toList()
                }
            }.getOrDefault(emptyList())
        }

        private fun extensionOf(path: Path): String =
            path.fileName.toString().substringAfterLast('.', "").lowercase()

        /** FITS first, then XISF, then anything else. */
        private fun pathRank(path: Path): Int = when (extensionOf(path)) {
            in FITS_EXTENSIONS -> 0
            "xisf" -> 1
            else -> 2
        }
    }

    /** A solve, queued or running. */
    private class SolveTask(val entryId: String, val kind: SolverBackend, val attempt: Int) {
        /**
         * These fields are read and written from more than one thread.
         */
        @Volatile var handle: DecodeExecutor.DecodeTask? = null
        @Volatile var sent = false
        @Volatile var isCancelled = false
            private set
        @Volatile var claimed = false
        @Volatile private var onCancel: () -> Unit = {}
        /** Handed to each solver; it calls [onCancel] through it. */
        val budget = CancelToken { onCancel() }
        val id = CancelToken()

        fun setOnCancel(hook: () -> Unit) {
            onCancel = hook
        }

        /**
         * The flag is set first so any later check sees it; then the handle, budget and signal are
         * stopped.
         */
        fun cancel() {
            isCancelled = true
            handle?.cancel()
            budget.cancel()
            id.cancel()
        }
    }

    private class ResolvedTargets(
        val resolved: List<GalleryObject>,
        val unresolved: List<String>
    )
}
