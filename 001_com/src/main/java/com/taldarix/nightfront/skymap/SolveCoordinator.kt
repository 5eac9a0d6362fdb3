package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.util.describe
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jdk7.use

/**
 * Orchestrates posting, plate-solving and placement offers.
 *
 * State:
 * - [pendingTickets] — queued and running solve tickets per gallery entry,
 * - [placementOffers] — a solved placement or WCS per gallery entry, awaiting the user's decision,
 * - [failures] — last online solve failure per gallery entry,
 * - [statuses] — last ASTAP status line per gallery entry.
 *
 * Hints per gallery entry come from [hints] when recorded, otherwise from the [GalleryEntry]
 * itself. [onChanged] fires whenever an entry's tickets, offers, failures or statuses change.
 */
class SolveCoordinator(
    private val gallery: GalleryStore,
    /** Worker queue for gallery work. */
    private val jobQueue: Dispatcher,
    private val astap: PlateSolver?,
    private val onlineSolver: () -> OnlineSolver?,
    /** Resolves typed object names to catalog coordinates. */
    private val resolver: CardModifierSet,
    private val onEntryRemoved: (String) -> Unit = { },
    private val clock: () -> Instant = Instant::now,
    private val onChanged: (String) -> Unit = { },
) {

    companion object {
        private val FITS_EXTENSIONS = setOf("fit", "fits", "fts")

        /** Failures retrying cannot fix. */
        private val NON_RETRYABLE_ERRORS = setOf(
            SolveErrorKind.BAD_INPUT,
            SolveErrorKind.BAD_HINTS,
            SolveErrorKind.ENCODING_FAILED,
            SolveErrorKind.LOGIN_FAILED,
            SolveErrorKind.CANCELLED,
        )

        /**
         * Lowercased; a name without a dot gives "".
         */
        private fun extensionOf(path: Path): String =
            path.fileName.toString().substringAfterLast('.', "").lowercase()

        private fun priorityOf(path: Path): Int {
            val e = extensionOf(path)
            // FITS sorts as 0, XISF as 1, everything else (WCS) as 2; ties sort by file name. So
            // M31.wcs, M31.xisf and M31.fit come out as M31.fit, M31.xisf, M31.wcs.
            return if (e in FITS_EXTENSIONS) 0 else if (e == "xisf") 1 else 2
        }

        /**
         * Files beside [path] with the same base name and a FITS, XISF or WCS extension, FITS
         * first; empty when the folder cannot be listed.
         */
        fun siblingsOf(path: Path): List<Path> {
            // A root path has no parent and yields no siblings.
            val dir = path.toAbsolutePath().parent ?: return emptyList()
            val name = path.fileName.toString()
            // A name without a dot is its own base; "M31.png" has base "M31" and matches
            // "m31.FITS".
            val base = name.substringBeforeLast('.')
            // Any listing or read failure yields an empty list.
            return try {
                Files.list(dir).use { stream ->
                    stream.filter { p ->
                        val n = p.fileName.toString()
                        // Excludes the image itself.
                        n != name &&
                            n.substringBeforeLast('.').equals(base, ignoreCase = true) &&
                            extensionOf(p).let {
                                it in FITS_EXTENSIONS || it == "xisf" || it == "wcs"
                            }
                    }.sorted(compareBy<Path>({ priorityOf(it) }, { it.fileName.toString() })).toList()
                }
            } catch (e: Throwable) { emptyList() }
        }
    }

    private val lock = Any()
    // pendingTickets and solveCounts are touched only under lock.
    private val pendingTickets = HashMap<String, MutableList<SolveTicket>>()
    private val solveCounts = HashMap<String, Int>()
    // Read without the lock by the getters.
    private val placementOffers = ConcurrentHashMap<String, ConnectionState>()
    private val hints = ConcurrentHashMap<String, PositionHints>()
    /** Recorded scale hints, each with the image it belongs to. */
    private val scales = ConcurrentHashMap<String, ScaleHint>()
    private val failures = ConcurrentHashMap<String, String>()
    /** Status lines, kept apart from the ticket-bound failures. */
    private val statuses = ConcurrentHashMap<String, String>()

    /** Online solves run here, one at a time. */
    private val executor: ExecutorService by lazy {
        // One daemon thread, so online solves never overlap and never keep the JVM alive. It is
        // created on first use.
        Executors.newSingleThreadExecutor { Thread(it, "sky-online").apply { isDaemon = true } }
    }

    /**
     * Posts [request] on the job queue and returns immediately. The returned [PendingPost]
     * completes with the outcome and can cancel the post.
     */
    fun post(request: PostRequest): PendingPost {
        val posted = AtomicBoolean(false)
        val cancelRequested = AtomicBoolean(false)
        var ticket: Dispatcher.Ticket? = null
        val pending = PendingPost { result ->
            cancelRequested.set(true)
            ticket?.cancel()
            if (!posted.get()) {
                result.future.complete(PostOutcome(
                    WriteResult.Refused("Posting was cancelled."), emptyList()))
            }
        }
        ticket = jobQueue.submit {
            // Once this is set, the cancel handler stops completing the future itself, and the job
            // decides the outcome.
            posted.set(true)
            try {
                if (cancelRequested.get()) {
                    pending.future.complete(PostOutcome(
                        WriteResult.Refused("Posting was cancelled."), emptyList()))
                } else {
                    pending.future.complete(postBatch(request))
                }
            } catch (e: Exception) {
                pending.future.complete(PostOutcome(WriteResult.Refused(
                    "Could not post ${request.draft.path}: ${e.message}"), emptyList()))
            } finally {
                // Fallback so the future is completed even when an Error escapes the catch above.
                pending.future.complete(PostOutcome(
                    WriteResult.Refused("Posting stopped."), emptyList()))
            }
        }
        // A cancel that ran before ticket was assigned saw null in the handler; cancel the queue
        // handle now that it exists.
        if (cancelRequested.get()) ticket?.cancel()
        return pending
    }

    /** Adds the draft to the gallery and starts solving it when it has no placement. */
    private fun postBatch(request: PostRequest): PostOutcome {
        val draft = request.draft
        // Typed names already among the draft's objects are skipped; names that do not resolve
        // go back to the caller.
        val already = draft.objects.map { it.name.trim().lowercase() }.toSet()
        val resolved = mutableListOf<GalleryObject>()
        val unresolved = mutableListOf<String>()
        // Names are trimmed and de-duplicated case-insensitively, keeping the first spelling: "
        // M31" and "m31" give one lookup, "M31".
        request.names.map { it.trim() }.filter { it.isNotEmpty() }
            .distinctBy { it.lowercase() }
            .forEach { name ->
                if (name.lowercase() !in already) {
                    // Never let a resolver hiccup fail the whole batch.
                    val hit = runCatching { resolver.resolve(name) }.getOrNull()
                        ?.takeIf { it.ra.isFinite() && it.dec.isFinite() }
                    // Non-finite coordinates count as unresolved.
                    if (hit != null) resolved.add(hit) else unresolved.add(name)
                }
            }
        // Header lookup runs only when the draft has no placement and its dimensions can be read.
        val draftPlacement = draft.placement ?: FileSource(draft.path).dimensions()
            ?.let { findHeaderPlacement(draft.path, it.first, it.second, request.siblings) }
        // Hints are stored only on drafts that still need solving.
        val carried = if (draftPlacement == null) request.hints.copyOrDefault() else PositionHints()

        val result = gallery.update(
            draft.copy(
                objects = draft.objects + resolved,
                placement = draftPlacement,
                hintScaleArcsecPerPx = carried.scale,
                hintRaDeg = carried.ra,
                hintDecDeg = carried.dec,
                solveOnlineIfAstapFails =
                    if (draftPlacement == null && request.solveOnline) true else null,
            )
        )
        if (result is WriteResult.Written && result.value.isUnplaced) {
            val id = result.value.id
            // The scale is recorded before startSolve so the queued ASTAP run sees it.
            request.scale?.let { scales[id] = it }
            startSolve(id)
        }
        return PostOutcome(result, unresolved)
    }

    /**
     * A placement from a FITS, XISF or WCS sibling whose WCS matches this image's grid.
     */
    fun findHeaderPlacement(path: Path, width: Int, height: Int,
                            siblings: List<Path>?): Placement? {
        // An explicit list, even an empty one, replaces the folder listing; null lists the folder.
        for (sibling in siblings ?: siblingsOf(path)) {
            if (!Files.isRegularFile(sibling)) continue
            val parsed = when (extensionOf(sibling)) {
                in FITS_EXTENSIONS ->
                    HeaderReader.readFits(sibling, VerticalOrientation.BOTTOM_UP, width, height)
                "xisf" ->
                    HeaderReader.readXisf(sibling, VerticalOrientation.BOTTOM_UP, width, height)
                "wcs" -> HeaderReader.readWcs(sibling, width, height)
                else -> null
            }
            // A sibling whose WCS grid differs from width×height is skipped, and the next one is
            // tried.
            if (parsed is WcsResult.Found && parsed.wcs.width == width && parsed.wcs.height == height) {
                return Placement(parsed.wcs, source = "header-wcs", solvedAt = clock().toString(),
                    sip = true.takeIf { parsed.sipPresent })
            }
        }
        return null
    }

    /** Records hints and a scale for an entry, then starts solving it. */
    fun recordHints(id: String, hint: PositionHints? = null, scale: ScaleHint? = null) {
        hint?.let { hints[id] = it.copyOrDefault() }
        scale?.let { scales[id] = it }
        startSolve(id)
    }

    /** Records hints, clears the entry's failure and queues an online solve. */
    fun updateHints(id: String, hint: PositionHints? = null) {
        hint?.let { hints[id] = it.copyOrDefault() }
        failures.remove(id)
        // Goes straight to the online tier, without ASTAP and regardless of
        // solveOnlineIfAstapFails.
        enqueue(id, SolveKind.ONLINE, ::runOnline)
    }

    /**
     * Starts solving every unplaced entry with no tickets queued. An entry without any image
     * scale gets a status line instead.
     */
    fun solvePending() {
        for (entry in gallery.entries) {
            // The inner check is true when the entry has no queued or running tickets.
            if (entry.isUnplaced && !synchronized(lock) { !pendingTickets[entry.id].isNullOrEmpty() }) {
                // Either the hints or a recorded ScaleHint can supply the scale.
                if (hintsFor(entry).scale == null && scales[entry.id]?.value == null) {
                    setStatus(entry.id, "ASTAP was not tried: no image scale. Give the scale " +
                        "in \u2033/px, or pick an imaging system.")
                    continue
                }
                startSolve(entry.id)
            }
        }
    }

    /** The entry's status line, if any. */
    fun getStatus(id: String): String? = statuses[id]

    private fun setStatus(id: String, text: String?) {
        // put and remove return the previous value. onChanged fires only on a real change:
        // repeating the same text, or clearing an absent status, stays silent.
        if ((if (text == null) statuses.remove(id) else statuses.put(id, text)) != text) {
            onChanged(id)
        }
    }

    /** Queues an ASTAP solve, or an online one when ASTAP is missing and the entry allows it. */
    private fun startSolve(id: String) {
        // Without ASTAP, the entry goes online only when its flag is true.
        if (astap == null) {
            setStatus(id, "ASTAP was not tried: ASTAP is not set up (App settings › Paths).")
            if (gallery.getEntry(id)?.solveOnlineIfAstapFails == true) {
                enqueue(id, SolveKind.ONLINE, ::runOnline)
            }
            return
        }
        setStatus(id, null)
        enqueue(id, SolveKind.ASTAP, ::runAstap)
    }

    /** The effective hints of an entry: recorded hints, else the entry's own. */
    private fun hintsFor(entry: GalleryEntry): PositionHints =
        hints[entry.id] ?: PositionHints.fromEntry(entry)

    /**
     * Makes this attempt's hints durable before the attempt can write a placement.
     */
    private fun syncHints(id: String) {
        // Only recorded hints are written back; an entry without them is left as is.
        val wanted = hints[id] ?: return
        val entry = gallery.getEntry(id) ?: return
        // Skips the store write when the entry already holds these hints.
        if (PositionHints.fromEntry(entry) != wanted) {
            gallery.updateEntry(id) {
                it.copy(hintScaleArcsecPerPx = wanted.scale, hintRaDeg = wanted.ra,
                    hintDecDeg = wanted.dec)
            }
        }
    }

    /**
     * Runs ASTAP with the entry's hints, then with the recorded scale hint's image. A solve
     * becomes an offer; otherwise the status says why, and the entry may go on to an online solve.
     */
    private fun runAstap(ticket: SolveTicket) {
        syncHints(ticket.key)
        val entry = gallery.getEntry(ticket.key) ?: return
        // A missing gallery copy ends the run before the online fallback is considered.
        val pixels = gallery.imagePath(ticket.key)?.takeIf { Files.isRegularFile(it) } ?: run {
            setStatus(ticket.key,
                "ASTAP was not tried: the gallery copy of this image is missing.")
            return
        }
        val hint = hintsFor(entry)
        val position = positionOf(hint, entry)
        val solver = astap ?: run {
            setStatus(ticket.key,
                "ASTAP was not tried: ASTAP is not set up (App settings › Paths).")
            return
        }
        // Whether either tier below actually ran ASTAP.
        var attempted = false
        // Why the last attempt failed.
        var why: String? = null
        fun noteWhy(text: String) {
            // An earlier reason is kept unless SolveErrors.isReplaceable lets it be overwritten.
            if (SolveErrors.isReplaceable(why)) why = text
        }

        // First tier: the entry's hints, with both position and scale known.
        if (position != null && hint.scale != null) {
            attempted = true
            setStatus(ticket.key, null)
            val outcome = solver.solve(AstapSolveRequest(ticket.key, pixels,
                scale = scaleFor(hint.scale!!, entry),
                raDeg = position.first, decDeg = position.second), ticket.reporter)
            // A cancelled run leaves no status and queues no online fallback.
            if (!isCurrent(ticket)) return
            if (outcome is SolveResult.Solved &&
                outcome.wcs.width == entry.width && outcome.wcs.height == entry.height) {
                storeOffer(ticket, ConnectionState.Connected(ticket.key,
                    outcome.toPlacement(clock().toString()), "display-copy"))
                return
            }
            if (outcome is SolveResult.Failed) {
                noteWhy(SolveErrors.describe(outcome))
            } else {
                noteWhy("ASTAP solved a different image size than this one.")
            }
        }

        // Second tier: the recorded scale hint, solved on its own image.
        val suggested = scales[ticket.key]
        // The second tier runs only when a ScaleHint was recorded; its value wins over the hint's
        // scale.
        val scaleValue = suggested?.value ?: hint.scale
        if (suggested != null && position != null && scaleValue != null) {
            attempted = true
            setStatus(ticket.key, null)
            val outcome = solver.solve(AstapSolveRequest(ticket.key, suggested.source,
                scale = scaleValue, raDeg = position.first, decDeg = position.second),
                ticket.reporter)
            if (!isCurrent(ticket)) return
            if (outcome is SolveResult.Solved) {
                // A solve of the original's grid is scaled to the gallery image.
                val canonicalWidth = entry.original?.width ?: entry.width
                val canonicalHeight = entry.original?.height ?: entry.height
                if (outcome.wcs.width == canonicalWidth &&
                    outcome.wcs.height == canonicalHeight) {
                    val placement = outcome.toPlacement(clock().toString())
                        .let { it.copy(wcs = it.wcs.scaledTo(entry.width, entry.height)) }
                    storeOffer(ticket, ConnectionState.Connected(ticket.key, placement,
                        "linear-master"))
                } else {
                    storeOffer(ticket, ConnectionState.Offered(ticket.key, outcome.wcs,
                        suggested.source))
                }
                return
            }
            if (outcome is SolveResult.Failed) noteWhy(SolveErrors.describe(outcome))
        }
        if (!isCurrent(ticket)) return

        // Not attempted names whichever piece was missing.
        if (!attempted) {
            // When both scale and position are missing, the missing scale is reported.
            setStatus(ticket.key, if (scaleValue == null) {
                "ASTAP was not tried: no image scale. Give the scale in \u2033/px, or pick an " +
                    "imaging system."
            } else {
                "ASTAP was not tried: no position. Name an object in the image, or give RA/Dec."
            })
        } else {
            setStatus(ticket.key, why ?: "ASTAP found no solution.")
        }
        // A local loss goes on to the online tier when the entry asks for it.
        if (gallery.getEntry(ticket.key)?.solveOnlineIfAstapFails == true) {
            enqueue(ticket.key, SolveKind.ONLINE, ::runOnline)
        }
    }

    /**
     * Submits the entry to the online solver, which needs both a position and a scale, and sends
     * it from the online executor.
     */
    private fun runOnline(ticket: SolveTicket) {
        try {
            syncHints(ticket.key)
            val entry = gallery.getEntry(ticket.key) ?: return
            val solver = onlineSolver() ?: run {
                setFailure(ticket, "Online solving is not available.")
                return
            }
            val pixels = gallery.imagePath(ticket.key)?.takeIf { Files.isRegularFile(it) } ?: run {
                setFailure(ticket, "The gallery copy of this image is missing.")
                return
            }
            val hint = hintsFor(entry)
            val position = positionOf(hint, entry) ?: run {
                setFailure(ticket, "No position hint: name an object or give RA/Dec.")
                return
            }
            val scaleValue = hint.scale ?: run {
                setFailure(ticket, "No image scale: give \u2033/px or pick an imaging system.")
                return
            }

            val request = solver.submit(AstrometryNetRequest(pixels,
                scale = scaleFor(scaleValue, entry),
                raDeg = position.first, decDeg = position.second))
            // A stale ticket returns here before handoff, so runEnqueued still dequeues it.
            if (!isCurrent(ticket)) return

            // Network work runs on the online executor — never on the dispatcher worker.
            ticket.handedOff = true
            try {
                executor.execute {
                    try {
                        if (isCurrent(ticket)) {
                            applyOnlineResult(ticket, entry, request.send(ticket.sink))
                        }
                    } catch (e: Throwable) {
                        // For a stale ticket this writes nothing.
                        setFailure(ticket, "The online solve failed: ${describe(e)}")
                    } finally {
                        // This dequeue pairs with handedOff = true; every handed-off job ends
                        // here, whatever the outcome.
                        dequeue(ticket)
                    }
                }
            } catch (e: RejectedExecutionException) {
                // The executor refused the job; the ticket is dequeued by the queue again.
                ticket.handedOff = false
                setFailure(ticket, "The online solve could not start: the gallery is closing.")
            }
        } catch (e: Throwable) {
            // No queued ticket may end without a known outcome.
            setFailure(ticket, "The online solve failed: ${describe(e)}")
        }
    }

    /** Runs on the online executor. */
    private fun applyOnlineResult(ticket: SolveTicket, entry: GalleryEntry,
                                  outcome: AstrometryResult) {
        // A result arriving after cancellation is discarded.
        if (!isCurrent(ticket)) return
        when (outcome) {
            is AstrometryResult.Solved ->
                if (outcome.wcs.width == entry.width && outcome.wcs.height == entry.height) {
                    storeOffer(ticket, ConnectionState.Connected(ticket.key,
                        outcome.toPlacement(clock().toString()), "online"))
                } else {
                    setFailure(ticket,
                        "astrometry.net answered for a ${outcome.wcs.width}\u00d7" +
                        "${outcome.wcs.height} grid, not this image's.")
                }
            is AstrometryResult.NoApiKey ->
                setFailure(ticket, "No astrometry.net API key is set (App settings).")
            is AstrometryResult.Failed -> setFailure(ticket, outcome.reason)
        }
        // After a retryable outcome the entry no longer asks for an online fallback.
        if (retryable(outcome) && isCurrent(ticket) &&
            gallery.getEntry(ticket.key)?.solveOnlineIfAstapFails == true) {
            // The flag becomes null, not false; drafts set it only to true or null.
            gallery.updateEntry(ticket.key) { it.copy(solveOnlineIfAstapFails = null) }
        }
    }

    // Solved counts as retryable, so a success also clears the entry's online-fallback flag.
    private fun retryable(outcome: AstrometryResult): Boolean = when (outcome) {
        is AstrometryResult.Solved -> true
        is AstrometryResult.NoApiKey -> false
        is AstrometryResult.Failed -> outcome.kind !in NON_RETRYABLE_ERRORS
    }

    // --- viewer bookkeeping ----------------------------------------------------------------

    private fun setFailure(ticket: SolveTicket, text: String) {
        synchronized(lock) {
            // Validation and write share the lock, so cancelTickets cannot slip between them.
            // onChanged runs outside the lock.
            if (!isValid(ticket)) return
            failures[ticket.key] = text
        }
        onChanged(ticket.key)
    }

    /** The hinted RA/Dec, else the position of the entry's first object. */
    private fun positionOf(hint: PositionHints, entry: GalleryEntry): Pair<Double, Double>? {
        // Both RA and Dec must be hinted; a partial hint falls back to the first object.
        if (hint.ra != null && hint.dec != null) return hint.ra to hint.dec
        return entry.objects.firstOrNull()?.let { it.ra to it.dec }
    }

    /**
     * Converts a scale from the gallery image's pixels to the original's height, when the entry
     * links an original.
     */
    private fun scaleFor(scale: Double, entry: GalleryEntry): Double {
        val canonicalHeight = entry.original?.height ?: entry.height
        // Scale 2.0 with an original height of 4000 and a gallery height of 1000 gives 2.0 × 4000
        // / 1000 = 8.0. Without an original, the scale passes through unchanged.
        return scale * canonicalHeight / entry.height
    }

    /** The offer waiting for this entry, if any. */
    fun getConnection(id: String): ConnectionState? = placementOffers[id]

    /** The entry's last online solve failure, if any. */
    fun getFailure(id: String): String? = failures[id]

    /**
     * Applies an offering and returns the store's own report: the caller must never
     * claim a placement it could not write.
     */
    fun acceptOffer(id: String): WriteResult<GalleryEntry>? {
        // Only a Connected offer can be accepted; an Offered WCS from another image's grid is
        // refused.
        val offer = placementOffers[id] as? ConnectionState.Connected
            ?: return WriteResult.Refused("No placement is on offer for this image.")
        val result = gallery.setPlacement(id, offer.placement)
        if (result is WriteResult.Written) {
            // Two-argument remove deletes only this exact offer; one stored meanwhile by a newer
            // ticket survives.
            placementOffers.remove(id, offer)
            setStatus(id, null)
            onChanged(id)
        }
        return result
    }

    /** Discards the entry's offer. */
    fun clearOffer(id: String) {
        if (placementOffers.remove(id) != null) onChanged(id)
    }

    /** Writes [placement] to the entry; null when there is no placement. */
    fun acceptPlacement(id: String, placement: Placement?): WriteResult<GalleryEntry>? {
        // A null placement returns null, not Refused, unlike acceptOffer.
        placement ?: return null
        val result = gallery.setPlacement(id, placement)
        if (result is WriteResult.Written) {
            setStatus(id, null)
        }
        return result
    }

    private fun storeOffer(ticket: SolveTicket, offer: ConnectionState) {
        synchronized(lock) {
            // A result from a cancelled or older epoch is dropped here, even after a full solve.
            if (!isValid(ticket)) return
            placementOffers[offer.id] = offer
        }
        onChanged(offer.id)
    }

    /** The entry's queued and running tickets. */
    fun getQueue(id: String): List<QueueEntry> = synchronized(lock) {
        pendingTickets[id]
            ?.map { QueueEntry(it.mode, it.started) }
            .orEmpty()
    }

    /**
     * Cancels the entry's tickets. Bumping the solve count invalidates every ticket issued
     * before, so running work cannot write a late result.
     */
    fun cancelTickets(id: String) {
        val cancelled = synchronized(lock) {
            // Bumping the count invalidates every earlier ticket. Tickets issued at attempt 0 stop
            // being valid once the count becomes 1, even if they are still running.
            solveCounts[id] = (solveCounts[id] ?: 0) + 1
            // The list is taken under the lock, but the tickets are cancelled outside it.
            pendingTickets.remove(id).orEmpty()
        }
        for (token in cancelled) token.cancel()
        if (cancelled.isNotEmpty()) {
            onChanged(id)
        }
    }

    /**
     * Forgets the solve state of an entry whose pixels changed. [keepHints] keeps its recorded
     * hints and scale.
     */
    private fun ignoreChange(id: String, keepHints: Boolean) {
        cancelTickets(id)
        synchronized(lock) {
            placementOffers.remove(id)
            failures.remove(id); statuses.remove(id)
        }
        if (!keepHints) { hints.remove(id); scales.remove(id) }
        // A throwing onEntryRemoved cannot stop the change notification.
        runCatching { onEntryRemoved(id) }; onChanged(id)
    }

    /** Cancels every entry's tickets. */
    fun cancelAll() {
        // Snapshot the keys, because cancelTickets removes entries from the map.
        for (id in synchronized(lock) { pendingTickets.keys.toList() }) cancelTickets(id)
    }

    /** Reloads the entry and forgets its solve state, hints included. */
    fun reloadEntry(id: String): WriteResult<ReloadedImage>? {
        val result = gallery.reloadEntry(id)
        if (result is WriteResult.Written) ignoreChange(id, keepHints = false)
        return result
    }

    /** Imports [path] into the entry and forgets its solve state, keeping its hints. */
    fun importEntryFile(id: String, path: Path): WriteResult<ImportedImage>? {
        val result = gallery.importEntryFile(id, path)
        if (result is WriteResult.Written) ignoreChange(id, keepHints = true)
        return result
    }

    /** Queues [action] for an entry on the job queue. */
    private fun enqueue(id: String, mode: SolveKind, action: (SolveTicket) -> Unit): SolveTicket {
        val ticket: SolveTicket
        synchronized(lock) {
            // The ticket captures the epoch under the same lock that cancelTickets bumps it under,
            // so an enqueue and a cancel can never interleave half-way.
            ticket = SolveTicket(id, mode, solveCounts[id] ?: 0)
            pendingTickets.getOrPut(id) { mutableListOf() }.add(ticket)
        }
        ticket.cancellation = jobQueue.submit { runEnqueued(ticket, id, action) }
        // A cancellation before submit returned had no queue handle to cancel.
        if (ticket.cancelled) ticket.cancellation?.cancel()
        onChanged(id)
        return ticket
    }

    private fun runEnqueued(ticket: SolveTicket, id: String, action: (SolveTicket) -> Unit) {
        try {
            // A ticket cancelled while queued never runs, but the finally still dequeues it.
            if (ticket.cancelled) return
            ticket.started = true
            onChanged(id)
            action(ticket)
        } finally {
            // A handed-off ticket is dequeued by the online executor's finally instead, so it
            // stays listed while the network request runs.
            if (!ticket.handedOff) dequeue(ticket)
        }
    }

    private fun dequeue(ticket: SolveTicket) {
        val removed = synchronized(lock) {
            pendingTickets[ticket.key]?.let { tickets ->
                val wasPresent = tickets.remove(ticket)
                if (tickets.isEmpty()) pendingTickets.remove(ticket.key)
                wasPresent
            } == true
        }
        // A ticket already taken out by cancelTickets fires no second change.
        if (removed) {
            onChanged(ticket.key)
        }
    }

    /** A ticket whose epoch was cancelled must not write a late result for the new source. */
    private fun isCurrent(ticket: SolveTicket): Boolean =
        synchronized(lock) { isValid(ticket) }

    // Callers hold lock. A ticket stays valid only while it is uncancelled and its attempt equals
    // the entry's current solve count; a missing count reads as 0.
    private fun isValid(ticket: SolveTicket): Boolean =
        !ticket.cancelled && (solveCounts[ticket.key] ?: 0) == ticket.attempt

    private class SolveTicket(
        val key: String,
        val mode: SolveKind,
        val attempt: Int,
    ) {
        /**
         * Written by the enqueuing thread after submit returns, and read by cancel on any thread.
         */
        @Volatile var cancellation: Dispatcher.Ticket? = null
        @Volatile var started = false
        @Volatile var cancelled = false
            private set
        /** Set while the online executor is responsible for dequeuing this ticket. */
        @Volatile var handedOff = false
        val reporter = ProgressReporter()
        val sink = CancellationToken()
        fun cancel() {
            // Mark cancelled first, so isValid turns false before the running work is stopped.
            cancelled = true
            cancellation?.cancel()
            reporter.cancel()
            sink.cancel()
        }
    }

}
