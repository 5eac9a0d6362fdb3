package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.skymap.AstapLocator.LocateResult2
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.Comparator
import java.util.Locale
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * Runs **`astap_cli` as a subprocess** to plate-solve one frame. The image
 * is staged in a per-entry folder under [stagingRoot], and that folder is
 * removed again after every solve, success or failure.
 */
class AstapSolver(
    private val label: String?,
    private val stagingRoot: Path = defaultCacheDir(),
    private val processRunner: ProcessLauncher = ProcessLauncher.DEFAULT,
    /**
     * Wall-clock cap for a single `astap_cli` run before it is destroyed
     * ([RunOutcome.TimedOut] → [CatalogResult.TIMED_OUT]).
     */
    private val timeoutMs: Long = 120_000L,
    /**
     * Where ASTAP comes from; called once per solve with [label].
     */
    private val settingsProvider: (String?) -> LocateResult2 = { AstapLocator.locate(it) },
    private val logger: (String) -> Unit = System.err::println,
    /**
     * The staging folder's removal primitive ([cleanStagingFolder]).
     */
    private val fileDeleter: (Path) -> Unit = { Files.deleteIfExists(it) },
    /**
     * Wall-clock cap for the best-effort `-h` version query
     * ([readAstapVersion]). When the query times out or fails the solve
     * still proceeds — the result just reports no version.
     */
    private val versionTimeoutMs: Long = 10_000L,
) : PlateSolver4 {
    /**
     * The ASTAP version read by the last `-h` query, keyed to the
     * executable path it was read from. A read that ends with the token
     * cancelled and no version is not cached, so it is retried on the next
     * solve.
     */
    @Volatile
    private var cachedVersion: Pair<Path, String?>? = null

    /**
     * Solve one frame. Only one solve runs at a time across all instances;
     * while waiting for that, and while ASTAP runs, [token] is polled and
     * its pending work is run.
     */
    override fun solve(request: AstapSolveRequest, token: CancelToken): SolveOutcome {
        try {
            // The lock is polled with a timeout rather than a blocking acquire, so a cancelled
            // token is seen within about 100 ms and pending work keeps running while another solve
            // holds the lock.
            while (!solveLock.tryAcquire(LOOP_QUANTUM_MS, TimeUnit.MILLISECONDS)) {
                if (token.isCancelled) return cancelledBeforeStart()
                runPendingWork(token)
            }
        } catch (e: InterruptedException) {
            // The interrupt flag is restored so callers further up still see the interrupt.
            Thread.currentThread().interrupt()
            return SolveOutcome.SolveFailed(
                CatalogResult.CANCELLED,
                "interrupted before it started",
                emptyList(),
            )
        }
        // The lock is released only on this path, after a successful acquire; every earlier return
        // happens before the lock is held.
        try {
            return solveStaged(request, token)
        } finally {
            solveLock.release()
        }
    }

    private fun solveStaged(request: AstapSolveRequest, token: CancelToken): SolveOutcome =
        // Resolved on every solve, before anything is staged.
        when (val found = settingsProvider(label)) {
            is LocateResult2.Found -> solveFound(found, request, token)
            is LocateResult2.Missing -> SolveOutcome.SolveNotAvailable(
                found.reason,
                found.detail,
            )
        }

    private fun solveFound(
        found: LocateResult2.Found,
        request: AstapSolveRequest,
        token: CancelToken,
    ): SolveOutcome {
        validateHints(request)?.let {
            return SolveOutcome.SolveFailed(CatalogResult.BAD_HINTS, it, emptyList())
        }
        // "." and ".." match the pattern but would resolve to the staging root itself or its
        // parent, so ids made only of dots are refused.
        if (!ENTRY_ID_PATTERN.matches(request.entryId) || request.entryId.all { it == '.' }) {
            return SolveOutcome.SolveFailed(
                CatalogResult.BAD_INPUT,
                "entry id \"${request.entryId}\" is not a folder-safe id",
                emptyList(),
            )
        }
        // A folder-safe id keeps the staging folder one level below stagingRoot, which
        // cleanStagingFolder relies on when it removes the folder and its parent.
        val staging = stagingDirFor(request.entryId)
        return try {
            solveStagedImage(request, found, staging, token)
        } catch (e: Exception) {
            // Staging I/O never throws past this point; it comes back as a value.
            SolveOutcome.SolveFailed(
                CatalogResult.STAGING_FAILED,
                "${e::class.simpleName}: ${e.message}",
                emptyList(),
            )
        } finally {
            // This also runs for refusals that never created the folder, such as a missing image;
            // cleanStagingFolder does nothing when the folder is absent.
            cleanStagingFolder(staging) // Delete-After-Use, every path, including refusals.
        }
    }

    /** The staging folder used for [entryId]'s solves. */
    fun stagingDirFor(entryId: String): Path = stagingRoot.resolve(entryId).resolve("astap-staging")

    private fun solveStagedImage(
        request: AstapSolveRequest,
        found: LocateResult2.Found,
        staging: Path,
        token: CancelToken,
    ): SolveOutcome {
        if (!Files.isRegularFile(request.source)) {
            return SolveOutcome.SolveFailed(
                CatalogResult.BAD_INPUT,
                "${request.source.fileName} is not a readable file",
                emptyList(),
            )
        }
        // Files.copy and the staged writes do not replace existing files, so a leftover staged
        // image would make a repeat solve fail with STAGING_FAILED.
        cleanStagingFolder(staging) // Leftovers of an earlier run go before staging.
        Files.createDirectories(staging)
        val staged = when (val stage = stageImage(request.source, staging, token)) {
            is StageResult.Refused ->
                return SolveOutcome.SolveFailed(stage.reason, stage.detail, emptyList())
            is StageResult.Ok -> stage
        }
        // A cancel during staging ends the solve before any ASTAP process, including the version
        // query, is started.
        if (token.isCancelled) {
            return SolveOutcome.SolveFailed(CatalogResult.CANCELLED, "cancelled while staging", emptyList())
        }

        // The request's scale is for the source frame; converted to the
        // staged frame's vertical scale, it gives the staged field height.
        val scaleArcsecPerPx =
            request.scaleArcsecPerPx * staged.sourceHeightPx / staged.heightPx
        val fullFovDeg = staged.heightPx * scaleArcsecPerPx / 3600.0

        // The version is read once per solve, before the attempts, and its log sits in the staging
        // folder so it is removed with the rest.
        val engineVersion = readAstapVersion(found.executable, staging, token)
        val attempts = mutableListOf<ProcessResult>()
        var failureKind = CatalogResult.NO_SOLUTION
        var failureDetail = ""
        // The attempts run in order until the first exit 0 or the first exit other than 1 or 2;
        // only exits 1 and 2 move on to the next attempt.
        for ((multiple, level) in scaleAttempts()) {
            val fovDeg = fullFovDeg * multiple
            // Stale outputs from a failed attempt must not leak into a
            // later attempt's parse.
            val base = staging.resolve("solution")
            // This is the same name buildResult reads, so a success can only be judged on this
            // attempt's own output.
            Files.deleteIfExists(base.resolveSibling("solution.ini"))
            val arguments = buildArguments(
                found,
                staged.file,
                fovDeg,
                level,
                request.raDeg,
                request.decDeg,
                request.searchRadiusDeg,
                base,
            ) ?: return SolveOutcome.SolveFailed(
                CatalogResult.BAD_HINTS,
                "no safe -fov from ${String.format(Locale.ROOT, "%.6f", fovDeg)}°",
                attempts,
            )
            val logPath = staging.resolve("astap-output.txt")
            val run = runAstap(arguments, logPath, token)
            // The exit code is recorded only for a real exit; cancelled, timed-out and unlaunched
            // runs are recorded with a null code.
            attempts.add(ProcessResult(fovDeg, level, (run as? RunOutcome.Exited)?.code))
            when (run) {
                RunOutcome.Cancelled ->
                    return SolveOutcome.SolveFailed(CatalogResult.CANCELLED, "cancelled", attempts)
                RunOutcome.TimedOut ->
                    return SolveOutcome.SolveFailed(
                        CatalogResult.TIMED_OUT,
                        "astap_cli ran past ${timeoutMs / 1000} s and was stopped",
                        attempts,
                    )
                is RunOutcome.LaunchFailed ->
                    // Found at locate time but could not be started.
                    return SolveOutcome.SolveNotAvailable(
                        MissingReason.NO_EXECUTABLE,
                        "could not start ${found.executable}: ${run.message}",
                    )
                is RunOutcome.Exited -> {
                    val tail = readLogTail(logPath)
                    when (run.code) {
                        // Exit 0 ends the loop even if the .ini turns out to be missing or
                        // unusable; no later attempt is tried.
                        0 -> return buildResult(base, staged, attempts, engineVersion)
                        1 -> {
                            // No solution at this field of view — next attempt.
                            failureKind = CatalogResult.NO_SOLUTION
                            failureDetail = "no solution found$tail"
                        }
                        2 -> {
                            // Exit 2 does not stop the loop either; if no later attempt solves,
                            // the last attempt's failure is the one reported.
                            failureKind = CatalogResult.TOO_FEW_STARS
                            failureDetail = "too few stars$tail"
                        }
                        16 -> return SolveOutcome.SolveFailed(
                            CatalogResult.IMAGE_READ_ERROR,
                            "ASTAP could not read the staged image$tail",
                            attempts,
                        )
                        // A missing database is reported as not available, like a missing
                        // executable, and the attempt list is not carried along.
                        32 -> return SolveOutcome.SolveNotAvailable(
                            MissingReason.NO_DATABASE,
                            "ASTAP found no star database (exit 32)$tail",
                        )
                        33 -> return SolveOutcome.SolveFailed(
                            CatalogResult.DATABASE_READ_ERROR,
                            "ASTAP could not read its star database (exit 33)$tail",
                            attempts,
                        )
                        else -> return SolveOutcome.SolveFailed(
                            CatalogResult.UNKNOWN_EXIT,
                            "astap_cli exited ${run.code}$tail",
                            attempts,
                        )
                    }
                }
            }
        }
        // Every attempt ended without a solution; report the last failure.
        return SolveOutcome.SolveFailed(failureKind, failureDetail, attempts)
    }

    private fun cancelledBeforeStart() = SolveOutcome.SolveFailed(
        CatalogResult.CANCELLED,
        "cancelled before it started",
        emptyList(),
    )

    private fun buildResult(
        base: Path,
        staged: StageResult.Ok,
        attempts: List<ProcessResult>,
        engineVersion: String?,
    ): SolveOutcome {
        val ini = base.resolveSibling("solution.ini")
        if (!Files.isRegularFile(ini)) {
            return SolveOutcome.SolveFailed(
                CatalogResult.NO_OUTPUT,
                "astap_cli exited 0 but wrote no .ini",
                attempts,
            )
        }
        // The solution is parsed against the staged dimensions and row order, because those are
        // the pixels ASTAP saw.
        return when (val parsed = FrameFormats.parseAstapIniFile(ini, staged.rows, staged.widthPx, staged.heightPx)) {
            is WcsReadResult.ReadFailure ->
                SolveOutcome.SolveFailed(
                    CatalogResult.NO_OUTPUT,
                    "ASTAP's solution is unusable: ${parsed.detail}",
                    attempts,
                )
            is WcsReadResult.ReadSuccess -> {
                // ASTAP solved the STAGED pixel space; the solution is
                // rescaled onto the source pixel space when the two differ.
                val wcs: TanWcs = if (staged.widthPx == staged.sourceWidthPx && staged.heightPx == staged.sourceHeightPx) {
                    parsed.wcs
                } else {
                    // The sizes differ only on the PNG path, where the loaded image can be smaller
                    // than the source frame (max side 2000).
                    parsed.wcs.rescaled(staged.sourceWidthPx, staged.sourceHeightPx)
                }
                SolveOutcome.AstapSolved(
                    wcs, parsed.sipPresent, attempts.last(), attempts,
                    solverVersion = engineVersion,
                )
            }
        }
    }

    /** Stage the original image in the staging folder: FITS is copied
     * as is, XISF is converted to FITS ([FitsConverter]), and every other
     * format is decoded and written as PNG. */
    private fun stageImage(source: Path, staging: Path, token: CancelToken): StageResult =
        when (source.fileName.toString().substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            // The row order is read from the header before the copy; a
            // header without one counts as bottom-up.
            "fit", "fits", "fts" -> {
                // A FITS file is copied unchanged, so its staged and source sizes are the same.
                val dims = readFitsDimensions(source) ?: return StageResult.Refused(
                    CatalogResult.BAD_INPUT,
                    "${source.fileName} has no readable NAXIS1/NAXIS2",
                )
                val staged = staging.resolve("staged.fits")
                Files.copy(source, staged)
                StageResult.Ok(
                    staged, dims.width, dims.height, dims.width, dims.height,
                    dims.rows ?: ScanDirection.BOTTOM_UP,
                )
            }
            "xisf" -> {
                val staged = staging.resolve("staged.fits")
                when (
                    val converted = FitsConverter.convert(source, staged) { token.isCancelled }
                ) {
                    is FitsConverter.ConvertResult.Converted ->
                        StageResult.Ok(
                            converted.fits, converted.widthPx, converted.heightPx,
                            converted.widthPx, converted.heightPx,
                        )
                    is FitsConverter.ConvertResult.Unsupported ->
                        StageResult.Refused(CatalogResult.BAD_INPUT, converted.reason)
                    is FitsConverter.ConvertResult.Failed -> {
                        // A converter failure that comes with a cancelled token is reported as a
                        // cancel rather than as bad input.
                        if (token.isCancelled) {
                            StageResult.Refused(CatalogResult.CANCELLED, "cancelled while converting")
                        } else {
                            StageResult.Refused(CatalogResult.BAD_INPUT, converted.reason)
                        }
                    }
                }
            }
            else -> stageAsPng(source, staging)
        }

    /** Decode a plain image through [probeImage] and write the loaded
     * image as PNG; the staged size is the loaded image's, the source size
     * the original frame's. */
    private fun stageAsPng(source: Path, staging: Path): StageResult =
        when (val probed = probeImage(source)) {
            is DegreeFormat.LoadSuccess -> {
                val staged = staging.resolve("staged.png")
                // ImageIO.write returns false, instead of throwing, when no writer handles the
                // format.
                if (!ImageIO.write(probed.image, "png", staged.toFile())) {
                    return StageResult.Refused(CatalogResult.STAGING_FAILED, "no PNG writer")
                }
                StageResult.Ok(
                    staged,
                    probed.image.width,
                    probed.image.height,
                    probed.sourceWidthPx,
                    probed.sourceHeightPx,
                )
            }
            is DegreeFormat.LoadFailure ->
                StageResult.Refused(CatalogResult.BAD_INPUT, probed.message)
        }

    private sealed interface StageResult {
        /** [widthPx]/[heightPx] are the STAGED (solved) dimensions, [sourceWidthPx]/[sourceHeightPx] the original frame's. */
        data class Ok(
            val file: Path,
            val widthPx: Int,
            val heightPx: Int,
            val sourceWidthPx: Int,
            val sourceHeightPx: Int,
            /** The row order of the staged pixels. */
            val rows: ScanDirection = ScanDirection.BOTTOM_UP,
        ) : StageResult

        data class Refused(val reason: CatalogResult, val detail: String) : StageResult
    }

    private sealed interface RunOutcome {
        data class Exited(val code: Int) : RunOutcome

        data object Cancelled : RunOutcome

        /** Ran past the solver's wall-clock cap and was destroyed. */
        data object TimedOut : RunOutcome

        data class LaunchFailed(val message: String?) : RunOutcome
    }

    /**
     * Start astap_cli and wait for it to exit, polling every
     * [LOOP_QUANTUM_MS]. The process is destroyed when [token] is cancelled,
     * when it runs past [timeoutMs], or when the wait is interrupted; the
     * token's pending work runs between polls. ASTAP's output goes to
     * [logPath].
     */
    private fun runAstap(args: List<String>, logPath: Path, token: CancelToken): RunOutcome {
        if (token.isCancelled) return RunOutcome.Cancelled
        val running = try {
            processRunner.start(args, logPath)
        } catch (e: IOException) {
            return RunOutcome.LaunchFailed(e.message)
        }
        // System.nanoTime is used for the deadline because it is monotonic and unaffected by
        // wall-clock changes.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        try {
            // The cancel and deadline checks run only after a 100 ms poll and after pending work,
            // so a stop can come somewhat later than timeoutMs.
            while (!running.waitFor(LOOP_QUANTUM_MS)) {
                if (token.isCancelled) {
                    running.destroyTree()
                    return RunOutcome.Cancelled
                }
                if (System.nanoTime() >= deadline) {
                    running.destroyTree()
                    return RunOutcome.TimedOut
                }
                runPendingWork(token)
            }
            return RunOutcome.Exited(running.exitCode)
        } catch (e: InterruptedException) {
            // The child is destroyed before returning, so an interrupted wait does not leave
            // astap_cli running.
            running.destroyTree()
            Thread.currentThread().interrupt()
            return RunOutcome.Cancelled
        }
    }

    /** Run the token's pending work; a failure there is logged and never
     * ends the wait. */
    private fun runPendingWork(token: CancelToken) {
        try {
            token.whileWaiting()
        } catch (e: Exception) {
            logger(
                "NightFront: work run while ASTAP solved failed: " +
                    "${e::class.simpleName}: ${e.message}",
            )
        }
    }

    /**
     * Read ASTAP's version from a `-h` query. Best-effort and bounded: the
     * query runs at most [versionTimeoutMs] and is destroyed when it does
     * not finish, so a failing or hung query gives a null version rather
     * than failing the solve. The answer is cached per executable path.
     */
    private fun readAstapVersion(executable: Path, staging: Path, token: CancelToken): String? {
        val cached = cachedVersion
        // A different executable path misses the cache and is queried again.
        if (cached != null && cached.first == executable) return cached.second
        val logPath = staging.resolve("astap-version.txt")
        val version = runCatching {
            val running = processRunner.start(listOf(executable.toString(), "-h"), logPath)
            val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(versionTimeoutMs)
            var exited: Boolean
            while (true) {
                exited = running.waitFor(LOOP_QUANTUM_MS)
                // The query stops waiting on exit, on cancel or at the deadline; only an exited
                // query has its log parsed.
                if (exited || token.isCancelled || System.nanoTime() >= deadline) break
                runPendingWork(token)
            }
            if (exited) {
                AstapLocator.parseVersion(
                    String(Files.readAllBytes(logPath), Charsets.ISO_8859_1),
                )
            } else {
                running.destroyTree()
                null
            }
        }.getOrNull()
        // A missing version read while the token is cancelled is not cached.
        if (version == null && token.isCancelled) return null
        // A null from a timeout or a failed start, with the token not cancelled, is cached too, so
        // that path is not queried again.
        cachedVersion = executable to version
        return version
    }

    /**
     * Delete-After-Use, folder flavour: the whole staging folder and its
     * contents, then its parent when that is left empty. A failure is
     * logged, not thrown; the next solve clears what is left.
     */
    private fun cleanStagingFolder(dir: Path) {
        try {
            if (Files.exists(dir)) {
                // Reverse order puts children before their folders, so each folder is empty when
                // it is deleted; the list is built inside use, so the walk stream is closed before
                // anything is deleted.
                Files.walk(dir).use { paths ->
                    paths.sorted(Comparator.reverseOrder())
                        .toList()
                }.forEach { fileDeleter(it) }
            }
            val parent = dir.parent
            // Files.list is closed via use; the parent is stagingRoot/entryId and is removed only
            // when nothing else is left in it.
            if (parent != null && Files.isDirectory(parent) && Files.list(parent).use { !it.findAny().isPresent }) {
                fileDeleter(parent) // leave no empty staging skeleton behind
            }
        } catch (e: Exception) {
            logger(
                "NightFront: could not delete the ASTAP staging folder $dir " +
                    "(the next solve clears it): ${e::class.simpleName}: ${e.message}",
            )
        }
    }

    companion object {
        /**
         * One solve at a time across all instances; a fair queue makes a
         * waiting solve wait its turn instead of failing.
         */
        private val solveLock = Semaphore(1, true)

        /**
         * One to 128 characters with no separators, so an id cannot climb out of or go deeper
         * below stagingRoot.
         */
        private val ENTRY_ID_PATTERN = Regex("[A-Za-z0-9._-]{1,128}")

        /** The poll interval while waiting for the solve lock and for ASTAP. */
        private const val LOOP_QUANTUM_MS = 100L

        /**
         * The staging root when none is injected: `.config/nightfront/sky-cache`
         * under `user.home`.
         */
        fun defaultCacheDir(): Path = Path.of(
            System.getProperty("user.home"),
            ".config",
            "nightfront",
            "sky-cache",
        )

        /**
         * The (fov multiplier, -z) attempts in order: native scale, then
         * half, then double, each first with `-z 1` and then without `-z`.
         */
        fun scaleAttempts(): List<Pair<Double, Int?>> = listOf(1.0, 0.5, 2.0)
            .flatMap { listOf(it to 1, it to null) }

        /** A hint the CLI cannot carry safely is not guessed into one. */
        private fun validateHints(request: AstapSolveRequest): String? = when {
            // NaN and infinities fail isFinite, so they are refused here and are never formatted
            // into arguments.
            !request.scaleArcsecPerPx.isFinite() || request.scaleArcsecPerPx <= 0.0 ->
                "the image scale hint (${request.scaleArcsecPerPx}″/px) is not a positive number"
            !request.raDeg.isFinite() -> "the RA hint is not a number"
            // Both poles are allowed: Dec −90 and +90 give -spd 0 and 180.
            !request.decDeg.isFinite() || request.decDeg < -90.0 || request.decDeg > 90.0 ->
                "the Dec hint (${request.decDeg}°) is off the sphere"
            !request.searchRadiusDeg.isFinite() || request.searchRadiusDeg <= 0.0 ->
                "the search radius (${request.searchRadiusDeg}°) is not a positive number"
            else -> null
        }

        /**
         * Build the argument list for one attempt, or null when the field
         * of view is not a usable `-fov`. `-update` is never emitted, and
         * `-d` is passed only when the database folder is not the
         * executable's own folder.
         */
        fun buildArguments(
            found: LocateResult2.Found,
            imagePath: Path,
            fovDeg: Double,
            zoom: Int?,
            raDeg: Double,
            decDeg: Double,
            radiusDeg: Double,
            outputPath: Path,
        ): List<String>? {
            // The range check also rejects NaN, since isFinite is false for it.
            if (!fovDeg.isFinite() || fovDeg <= 0.0 || fovDeg >= 180.0) return null // -fov ceiling
            val fov = String.format(Locale.ROOT, "%.4f", fovDeg)
            // Worked example: 0.00004 formats as "0.0000", which would ask ASTAP for a zero field.
            if (fov.toDouble() <= 0.0) return null // e.g. 0.00001° rounds to nothing
            // Worked example: −30° wraps to 330°, which is 22 h; 720° wraps to 0 h.
            val raHours = ((raDeg % 360.0 + 360.0) % 360.0) / 15.0
            // astap_cli takes the declaration as south pole distance: Dec + 90.
            val spd = decDeg + 90.0
            // Worked example: a 45° radius is sent as 30.00 and a 0.05° radius as 0.10.
            val radius = radiusDeg.coerceIn(0.1, 30.0)
            val arguments = mutableListOf(
                found.executable.toString(),
                "-f",
                imagePath.toString(),
                "-fov",
                fov,
            )
            if (zoom != null) arguments += listOf("-z", zoom.toString())
            arguments += listOf(
                "-ra", String.format(Locale.ROOT, "%.6f", raHours),
                "-spd", String.format(Locale.ROOT, "%.5f", spd),
                "-r", String.format(Locale.ROOT, "%.2f", radius),
                "-o", outputPath.toString(),
            )
            val database = found.databaseFolder
            if (database != null && database != found.executable.parent) {
                arguments += listOf("-d", database.toString())
            }
            // A failed check throws IllegalStateException, which solveFound catches like any other
            // exception.
            check(arguments.none { it.equals("-update", ignoreCase = true) }) {
                "-update must never be passed"
            }
            return arguments
        }

        /**
         * Load a plain image for staging as PNG.
         */
        fun probeImage(path: Path): DegreeFormat =
            ImageFileLoader(path, allowSubsampling = false).loadImage(2000)

        /**
         * The frame's dimensions and row order from the first 11 520 bytes
         * (144 header cards) of a `.fit`/`.fits`, or null when either size
         * is missing or not positive, or the file cannot be read.
         */
        private fun readFitsDimensions(path: Path): FitsDimensions? = try {
            Files.newInputStream(path).use { input ->
                val block = ByteArray(11_520)
                // readNBytes can return fewer bytes for a short file; a trailing partial card is
                // dropped, so 1000 bytes read give 960 bytes, which is 12 cards.
                val read = input.readNBytes(block, 0, block.size)
                // Only whole 80-character cards are parsed.
                val text = block.toString(Charsets.US_ASCII).take(read - read % 80)
                val cards = FrameFormats.parseFitsCards(text.chunked(80).joinToString("\n"))
                val width = cards["NAXIS1"]?.trim()?.toIntOrNull()
                val height = cards["NAXIS2"]?.trim()?.toIntOrNull()
                if (width != null && height != null && width > 0 && height > 0) {
                    FitsDimensions(width, height, FrameFormats.rowOrder(cards))
                } else {
                    null
                }
            }
        } catch (e: IOException) {
            // Only IOException is caught; a size that does not parse as an Int already gives null
            // through toIntOrNull.
            null // unreadable headers surface as the caller's BAD_INPUT
        }

        /** Parsed pixel dimensions plus the optional row order declaration. */
        private class FitsDimensions(
            val width: Int,
            val height: Int,
            val rows: ScanDirection?,
        )

        /**
         * The last 300 characters of an attempt's output log as a
         * `": …"` diagnostic suffix with whitespace collapsed, or empty when
         * the log is empty or unreadable.
         */
        private fun readLogTail(path: Path): String = runCatching {
            /**
             * ISO-8859-1 maps every byte to a character, so decoding a log never fails on odd
             * bytes.
             */
            val text = String(Files.readAllBytes(path), Charsets.ISO_8859_1)
                .trim()
            if (text.isEmpty()) {
                ""
            } else {
                ": " + Regex("\\s+").replace(text.takeLast(300), " ")
            }
        }.getOrDefault("")
    }
}
