package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.processing.PixInsightCapabilities
import com.taldarix.nightfront.processing.PixInsightGallerySolve
import com.taldarix.nightfront.processing.PixInsightRunner
import com.taldarix.nightfront.processing.PlateSolveHelper
import com.taldarix.nightfront.processing.ProcessingEngine
import com.taldarix.nightfront.processing.ProcessingRunDirs
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * The offline plate solver of Sky's gallery image viewer: solves a served gallery image with the
 * local PixInsight install's ImageSolver against its Gaia star database. A stay-out verdict
 * ([PixInsightResult.NotTried]) is cached per PixInsight install for fifteen minutes, so repeated
 * opens do not start PixInsight again.
 */
class PixInsightSolver(
    /** The configured PixInsight install path (null when none is configured). */
    private val pixInsightPathProvider: () -> Path?,
    /** Runs the PixInsight solve (`work`); returns null when the solve was not run. */
    private val solveRunner: (label: String, work: () -> PixInsightResult) -> PixInsightResult?,
    /** Feeds the message given when [solveRunner] did not run the solve. */
    private val fallbackMessageProvider: () -> String?,
    /** The engine settings the gallery solve is launched with. */
    private val settings: ProcessingEngine,
    private val label: String,
    /** Served entry ids key a work directory under this root; the solve runs in it. */
    private val workRoot: Path = CacheRootProvider.defaultRoot(),
    /** Checks the install and finds its ImageSolver script; defaults to [prepareLive]. */
    private val resolver: (Path) -> Prepared = ::prepareLive,
    private val clock: () -> Long = System::nanoTime,
    /** Whether a path lives on a network volume; decides the wording of a timeout. */
    private val networkVolume: (String) -> Boolean = ::isOnNetworkVolume,
) : PlateSolver2 {

    /** Install path -> (stay-out message, cachedAtNs). */
    private val probeCache = ConcurrentHashMap<Path, Pair<String, Long>>()

    override fun release() {
        // Clearing the cache makes the next solve check every install again.
        probeCache.clear()
    }

    /**
     * Solves a served gallery image: refuses when no PixInsight is configured, the entry id is
     * unusable, a cached stay-out verdict is still fresh, the install is refused or the gallery copy
     * is missing; otherwise the solve runs through [solveRunner].
     */
    override fun solve(request: PixInsightSolveRequest, cancel: CancelToken): PixInsightResult {
        val live = pixInsightPathProvider()
            ?: return PixInsightResult.NotTried("PixInsight was not tried: none is set on this computer (App settings \u203a Paths).")
        // The id becomes a directory name under workRoot, so only 1 to 128 letters, digits, dots,
        // underscores and hyphens are accepted.
        if (!ID_PATTERN.matches(request.entryId)) {
            // The served entry id names the work directory; anything else is refused up front,
            // never interpolated into a path.
            return PixInsightResult.Failed(
                PixInsightMessages.solveFailedMessage("the image's id is unusable")
            )
        }
        probeCache[live]?.let { (message, cachedAt) ->
            val age = clock() - cachedAt
            // Stay-out verdicts expire after fifteen minutes.
            if (age < TimeUnit.MINUTES.toNanos(15L)) {
                // A cached stay-out verdict: answer instantly, without any PixInsight call.
                return PixInsightResult.NotTried(message)
            }
            // An expired verdict is dropped so this call checks the install again instead of
            // answering from the cache.
            probeCache.remove(live)
        }
        val prepared = resolver(live)
        if (prepared is Prepared.Refused) {
            return PixInsightResult.NotTried(PixInsightMessages.notTriedMessage(prepared.reason))
        }
        // Prepared has only Ready and Refused, so after the Refused check above this cast always
        // succeeds.
        val ready = prepared as Prepared.Ready
        if (!Files.isRegularFile(request.source)) {
            return PixInsightResult.NotTried(
                "PixInsight was not tried: the gallery copy of this image is missing."
            )
        }
        // A solve cancelled before it started never reaches PixInsight.
        if (cancel.isCancelled) return PixInsightResult.Failed("PixInsight was cancelled.")
        // A null from solveRunner means the solve did not run, which is reported as NotTried with
        // the fallback message rather than as a failure.
        return solveRunner(
            "Solving a Sky gallery image in PixInsight",
            { solveWithPixInsight(live, ready.imageSolverScript, request, cancel) },
        ) ?: PixInsightResult.NotTried(PixInsightMessages.busyMessage(fallbackMessageProvider()))
    }

    /**
     * Copies the served image into a work directory of its own, runs the gallery solve there and
     * maps its outcome; stay-out verdicts are cached per install. The work directory is removed
     * whatever the outcome.
     */
    private fun solveWithPixInsight(
        live: Path,
        imageSolverScript: Path,
        request: PixInsightSolveRequest,
        cancel: CancelToken,
    ): PixInsightResult {
        val entryRoot = workRoot.resolve(request.entryId)
        val workDir = entryRoot.resolve("pixinsight-solve")
        try {
            // A stale work directory from an interrupted run must not contaminate this solve.
            runCatching { workDir.toFile().deleteRecursively() }
            return try {
                Files.createDirectories(workDir)
                // The copy keeps the source's extension in lower case, for example "M31.PNG" gives
                // "png"; a name without a dot falls back to "jpg".
                val extension = request.source.fileName.toString()
                    .substringAfterLast('.', "jpg")
                    .lowercase(Locale.ROOT)
                val remoteImage = workDir.resolve("gallery-copy.$extension")
                Files.copy(request.source, remoteImage, StandardCopyOption.REPLACE_EXISTING)
                val remoteSolution = workDir.resolve("gallery-solve.json")
                val gallerySettings = PixInsightGallerySolve.Request(
                    remoteImage, remoteSolution, imageSolverScript,
                    request.raDeg, request.decDeg, request.scaleArcsecPerPx,
                )
                // The run stamp comes from the wall clock, not from clock, which only measures
                // cache age.
                val stamp = ProcessingRunDirs.timestampFormat
                    .format(Instant.now())
                // While waiting, the solve runs the cancel token's pending work and then asks
                // whether the solve was cancelled.
                when (val solve = PixInsightGallerySolve.solve(
                    solverPath = live, engine = settings, request = gallerySettings,
                    workingDirectory = workDir, generatedAt = stamp, version = label,
                    isCancelled = {
                        runCatching { cancel.whileWaiting() }
                        cancel.isCancelled
                    },
                )) {
                    // A cancel seen while waiting ends as Failed, the same wording as a cancel
                    // seen before the start.
                    PixInsightGallerySolve.SolveOutcome.Cancelled ->
                        PixInsightResult.Failed("PixInsight was cancelled.")
                    is PixInsightGallerySolve.SolveOutcome.NoAnswer ->
                        if (solve.reason.contains("did not finish within")) {
                            // A reason containing "did not finish within" is treated as a timeout
                            // and worded from the index path instead of quoting the reason.
                            PixInsightResult.Failed(describeFailure(solve.indexPath))
                        } else {
                            PixInsightResult.Failed(
                                PixInsightMessages.solveFailedMessage(solve.reason)
                            )
                        }
                    is PixInsightGallerySolve.SolveOutcome.Answered ->
                        gallerySolveToResult(solve.result, request.widthPx, request.heightPx).also { verdict ->
                            // A stay-out verdict is cached for this install.
                            if (verdict is PixInsightResult.NotTried) {
                                // Only NotTried verdicts are cached; Solved and Failed outcomes
                                // leave the cache untouched, so the next open tries PixInsight
                                // again.
                                probeCache[live] = Pair(verdict.line, clock())
                            }
                        }
                }
            } catch (exception: Exception) {
                // Any exception from creating the directory, copying or solving becomes Failed,
                // named by its message or else its class name.
                PixInsightResult.Failed(PixInsightMessages.solveFailedMessage(
                    exception.message ?: exception.javaClass.simpleName,
                ))
            }
        } finally {
            // Nothing the solve wrote survives this call; the entry directory goes too when empty.
            runCatching { workDir.toFile().deleteRecursively() }
            // Files.deleteIfExists throws on a non-empty directory; runCatching swallows that, so
            // an entry root that still holds other content stays.
            runCatching { Files.deleteIfExists(entryRoot) }
        }
    }

    /**
     * A timeout names the index path only when that path lies on a network volume and a message
     * exists for it; otherwise it is plain "timed out" prose.
     */
    private fun describeFailure(indexPath: String?): String {
        // A network check that throws counts as not networked, so the plain timeout wording is
        // used.
        val visitedPath = indexPath?.takeIf { runCatching { networkVolume(it) }.getOrDefault(false) }
        if (visitedPath != null) {
            PixInsightMessages.timeoutMessage(visitedPath)?.let { return it }
        }
        return "PixInsight timed out."
    }

    companion object {
        /** File systems that are always remote. */
        val NETWORK_FS_TYPES: Set<String> = setOf("smbfs", "afpfs", "nfs", "nfs4", "webdav", "cifs", "smb3", "fuse.sshfs")

        /** Entry ids that may name a work directory. */
        private val ID_PATTERN = Regex("[A-Za-z0-9._-]{1,128}")

        /**
         * Fragments of PixInsight's own no-solution prose. Matched case-insensitively; any other
         * error text is quoted shortened.
         */
        private val FAILURE_MESSAGES = listOf(
            "Failed to perform the initial field alignment",
            "no blind solution",
            "Found too few stars",
            "did not solve the image",
        )

        /** Whether [path] lives on a NETWORK volume (UNC paths, SMB/AFP/NFS/WebDAV/CIFS/SSHFS). */
        fun isOnNetworkVolume(path: String): Boolean {
            val trimmed = path.trim()
            // UNC paths in either slash form count as network without touching the file system.
            if (trimmed.startsWith("\\\\") || trimmed.startsWith("//")) return true
            return runCatching {
                // getFileStore throws for a path it cannot reach, and that throw is read as not
                // networked.
                val type = Files.getFileStore(java.nio.file.Path.of(trimmed)).type().lowercase(java.util.Locale.ROOT)
                type in NETWORK_FS_TYPES
            }.getOrDefault(false)
        }

        /**
         * Checks a PixInsight install and finds its ImageSolver script. A status line starting
         * with a warning sign does not refuse the install; any other one does.
         */
        fun prepareLive(pixInsight: Path): Prepared {
            // A status line starting with the warning sign is let through; any other non-null
            // status refuses the install.
            PixInsightRunner.executableStatus(pixInsight)
                ?.takeIf { !it.startsWith("\u26a0\ufe0f") }
                ?.let { return Prepared.Refused(it) }
            val imageSolverScript = PlateSolveHelper.findSolverScript(pixInsight)
            // The script problem is asked for before the null check below, so the helper's own
            // wording wins when it has one.
            PlateSolveHelper.solverUnavailableReason(PixInsightCapabilities.fromPath(pixInsight), imageSolverScript)
                ?.let { return Prepared.Refused(it) }
            if (imageSolverScript == null) {
                // This refusal applies only when the helper found no script and reported no
                // problem for it.
                return Prepared.Refused("ImageSolver was not found in this PixInsight install")
            }
            return Prepared.Ready(imageSolverScript)
        }

        /** Maps the gallery solve's verdict to the screen vocabulary. */
        fun gallerySolveToResult(result: PixInsightGallerySolve.SolveResult, widthPx: Int, heightPx: Int): PixInsightResult {
            // Any status not listed here, including null, is treated as a failure and worded from
            // the error text.
            return when (result.status) {
                "solved" -> {
                    // A solution from any catalog other than the local XPSD Gaia database is
                    // discarded even though it solved.
                    if (!PixInsightGallerySolve.isXpsdCatalog(result.catalog)) {
                        PixInsightResult.Failed(
                            "PixInsight could not solve it: it did not use its local Gaia star database, so the solution was discarded."
                        )
                    } else {
                        buildSolution(result, widthPx, heightPx)
                    }
                }
                "index-missing" -> PixInsightResult.NotTried(PixInsightMessages.unreachableMessage(result.indexPath))
                "no-index" -> PixInsightResult.NotTried("PixInsight was not tried: no astrometric index is set in its Gaia preferences.")
                "no-star-database" -> PixInsightResult.NotTried("PixInsight was not tried: no Gaia star database is set in its Gaia preferences.")
                "no-blind-solver" -> PixInsightResult.NotTried("PixInsight was not tried: its ImageSolver has no blind solver (update PixInsight).")
                else -> PixInsightResult.Failed(toFailureMessage(result.error))
            }
        }

        /** A no-solution / engine error becomes the typed screen failure; other error prose is shortened. */
        fun toFailureMessage(error: String?): String {
            val text = error?.trim().orEmpty()
            // A null or blank error reads as no solution rather than as an engine error.
            if (text.isEmpty()) return "PixInsight found no solution."
            return if (FAILURE_MESSAGES.any { text.contains(it, ignoreCase = true) }) {
                "PixInsight found no solution."
            } else {
                // Unrecognised error text is cut to its first 200 characters before quoting.
                PixInsightMessages.solveFailedMessage(text.take(200))
            }
        }

        fun buildSolution(result: PixInsightGallerySolve.SolveResult, widthPx: Int, heightPx: Int): PixInsightResult {
            val wcs = result.wcs
                ?: return PixInsightResult.Failed(
                    PixInsightMessages.unreadableSolutionMessage("it carries no WCS")
                )
            // The solution must be for the image size that was served.
            if ((wcs.width != null && wcs.width != widthPx) || (wcs.height != null && wcs.height != heightPx)) {
                // A null width or height in the solution is not compared; only a stated size that
                // differs is refused.
                return PixInsightResult.Failed(
                    "PixInsight solved a different image size than this one."
                )
            }
            // linkedMapOf keeps the insertion order, so CTYPE keys come before CRVAL, CRPIX and CD
            // keys.
            val headers = linkedMapOf<String, String>()
            wcs.ctype1?.let { headers["CTYPE1"] = it }
            wcs.ctype2?.let { headers["CTYPE2"] = it }
            // Null values are left out, and numbers are stored through Double.toString, for
            // example 83.82 becomes "83.82".
            listOf(
                "CRVAL1" to wcs.crval1, "CRVAL2" to wcs.crval2,
                "CRPIX1" to wcs.crpix1, "CRPIX2" to wcs.crpix2,
                "CD1_1" to wcs.cd1_1, "CD1_2" to wcs.cd1_2,
                "CD2_1" to wcs.cd2_1, "CD2_2" to wcs.cd2_2,
            ).forEach { (key, value) -> value?.let { headers[key] = it.toString() } }
            // Headers are built first, but a solution lacking any of the four CD terms is refused
            // before it reaches FrameFormats.
            if (listOf(wcs.cd1_1, wcs.cd1_2, wcs.cd2_1, wcs.cd2_2).any { it == null }) {
                return PixInsightResult.Failed(
                    PixInsightMessages.unreadableSolutionMessage("its CD matrix is incomplete")
                )
            }
            // The solution's pixel rows are read bottom-up.
            return when (val built = FrameFormats.buildSolution(
                headers.mapValues { it.value.unquoteKeywordValue() },
                ScanDirection.BOTTOM_UP, widthPx, heightPx, true,
            )) {
                is WcsReadResult.ReadSuccess -> PixInsightResult.Solved(
                    wcs = built.wcs,
                    blind = result.blind,
                    solverVersion = extractSolverScript(result.creator),
                    distortionDropped = result.distortion || built.sipPresent,
                )
                is WcsReadResult.ReadFailure ->
                    PixInsightResult.Failed(PixInsightMessages.unreadableSolutionMessage(built.detail))
            }
        }

        /** `ImageSolver <script>` -> the bare script; any other non-blank creator passes through trimmed. */
        fun extractSolverScript(creator: String?): String? {
            val trimmed = creator?.trim()?.takeIf { it.isNotEmpty() } ?: return null
            // "ImageSolver foo.js" gives "foo.js"; a creator with more than one word after
            // ImageSolver does not match and passes through whole.
            return Regex("""^ImageSolver\s+(\S+)$""").find(trimmed)?.groupValues?.get(1) ?: trimmed
        }

        /** Strips the surrounding single quotes of a FITS keyword value; bare values pass through. */
        private fun String.unquoteKeywordValue(): String {
            val trimmed = trim()
            // "'RA---TAN '" becomes "RA---TAN"; a lone quote is shorter than two characters and
            // passes through unchanged.
            return if (trimmed.length >= 2 && trimmed.startsWith("'") && trimmed.endsWith("'")) {
                trimmed.substring(1, trimmed.length - 1).trim()
            } else {
                trimmed
            }
        }
    }

    /** The install check's verdict: the ImageSolver script to run, or why PixInsight is not tried. */
    sealed interface Prepared {
        data class Ready(val imageSolverScript: Path) : Prepared

        data class Refused(val reason: String) : Prepared
    }
}
