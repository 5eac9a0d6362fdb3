/*
 * Runs the photometry step for one light folder and reports the result as an Outcome.
 * readinessProblem checks the photometry record on disk before anything else. runPhotometry then
 * works in a per-run folder through a fixed order of steps: plate solve and star locate in one
 * PixInsight run, ROI planning, then the AperturePhotometry measurement in a second run. After
 * that it collects the CSVs, stages them into ap/ with stageIntoAp, and records the solved image
 * and placements with saveDetectionRecord. Copies go through streamInto and moveInto, which put a
 * file in its final place only once it is complete.
 */
package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.FinderChartRenderer
import com.taldarix.nightfront.processing.ImageGrouping
import com.taldarix.nightfront.processing.LocateResult
import com.taldarix.nightfront.processing.PixInsightCapabilities
import com.taldarix.nightfront.processing.PixInsightRunRequest
import com.taldarix.nightfront.processing.ScriptFactory
import com.taldarix.nightfront.processing.PlateSolveHelper
import com.taldarix.nightfront.processing.PlateSolveLocate
import com.taldarix.nightfront.processing.PlateSolveRun
import com.taldarix.nightfront.processing.PlateSolveRunResult
import com.taldarix.nightfront.processing.PlateSolveTarget
import com.taldarix.nightfront.processing.ProcessingEngine
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.RigRunFolders
import com.taldarix.nightfront.processing.SkyPoint
import com.taldarix.nightfront.processing.TransitAperturePhotometry
import com.taldarix.nightfront.processing.TransitAudit
import com.taldarix.nightfront.processing.TransitFitsManifest
import com.taldarix.nightfront.processing.TransitPhotometryRecord
import com.taldarix.nightfront.processing.RunOutcome as ProcessingOutcome
import com.taldarix.nightfront.remote.LogSink
import kotlinx.serialization.json.Json
import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Drives My Photometry end to end inside PixInsight: plate-solves the detection image, measures
 * every calibrated frame with AperturePhotometry, stages the resulting CSVs into ap/ and records
 * the solved detection image in the photometry record.
 */
object PhotometryRunner {

    /**
     * Decodes the plate-solve.json and locate.json files written by the PixInsight scripts.
     * Unknown keys are ignored, so extra fields in that output do not make decoding fail and turn
     * a good solve into a failure.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Builds the run stem, such as nightfront-yyyyMMdd-HHmmss, in UTC, so stems do not depend on
     * the machine's zone. The resolution is one second, so two runs started within the same second
     * get the same stem.
     */
    private val stampFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss").withZone(ZoneOffset.UTC)

    /** Where the plate solve starts looking for the detection image. */
    data class Seed(
        val raDeg: Double?,
        val decDeg: Double?,
        val arcsecPerPixel: Double?,
    )

    /** The host star and its comparison stars. */
    data class Stars(val host: SkyPoint, val comparisons: List<SkyPoint>)

    /** What a run produced: the measured image count out of [frames], a [failure] reason, the
     *  wrapper's [errors], the comparison stars that lay off the image ([offImage]), whether the run
     *  was [cancelled], and the run's [stem]. */
    data class Outcome(
        val measured: Int?,
        val frames: Int,
        val failure: String?,
        val errors: List<String> = emptyList(),
        val offImage: List<String> = emptyList(),
        val cancelled: Boolean = false,
        val stem: String? = null,
    ) {
        // All three must hold: a run that measured images but could not stage or record them still
        // has a failure, so it is not a success.
        val succeeded: Boolean get() = failure == null && !cancelled && errors.isEmpty()
    }

    // A failure's reason: the exception's message, else its type.
    private fun describe(e: Exception): String? = e.message ?: e::class.simpleName

    /**
     * Every early exit reports the calibrated frame count but no measured count and no stem. A
     * record that could not be read gives an empty frame list, so frames is 0.
     */
    private fun failed(frames: List<Path>, reason: String, cancelled: Boolean = false, offImage: List<String> = emptyList()) =
        Outcome(measured = null, frames = frames.size, failure = reason, offImage = offImage, cancelled = cancelled)

    /**
     * Why My Photometry cannot run from this folder right now, or null when it can: the record must
     * be readable, the calibrated frames and the detection image unchanged since Calibrate, and
     * neither the photometry folder nor its ap/ folder a link.
     */
    fun readinessProblem(
        audit: TransitAudit.AuditReport,
        isUnchanged: (TransitPhotometryRecord, Path, Path) -> Boolean = { record, root, file -> record.isUpToDate(root, file) },
        isLinked: (Path) -> Boolean = ImageGrouping::isLinkedFolder,
        mtimeOf: (Path) -> Long? = TransitFitsManifest.Companion::mtimeOrNull,
    ): String? {
        // Problems are checked in a fixed order, and only the first one is reported, so the user
        // fixes one thing at a time.
        val folder = audit.folder
        val photometryDir = TransitAudit.photometryDir(folder)
        // A missing record ends the check before anything else, because every later test reads it.
        val record = audit.record ?: return "the photometry record cannot be read"
        val calibrated = record.files.filter { it.role == "calibrated" }
        if (calibrated.isEmpty()) {
            return "nothing is calibrated \u2014 Calibrate first"
        }
        // Calibrate's marker file must exist. mtimeOf returns null for a missing file, and that is
        // taken to mean the last Calibrate was interrupted.
        if (mtimeOf(TransitAudit.pressedMarker(folder)) == null) {
            return "the last Calibrate did not finish \u2014 press it again"
        }
        // An entry whose path cannot be resolved counts as changed. For example, if 5 frames are
        // calibrated and 2 were edited, the message reads "2 calibrated frames are missing or
        // changed".
        val changed = calibrated.count { entry ->
            TransitAudit.entryPath(folder, entry)?.let { !isUnchanged(record, photometryDir, it) } ?: true
        }
        if (changed > 0) {
            return "$changed calibrated frame" + (if (changed == 1) " is" else "s are") +
                " missing or changed since Calibrate \u2014 press it again"
        }
        // The last detection entry is the current one. runPhotometry relies on this same choice
        // when it calls last.
        val detection = record.files.lastOrNull { it.role == "detection" }
            ?: return "there is no detection image \u2014 Calibrate again"
        if (!isUnchanged(record, photometryDir, photometryDir.resolve(detection.path))) {
            return "the detection image is missing or changed \u2014 Calibrate again"
        }
        // The photometry folder is tested before ap/, and only the first linked folder is named,
        // shown relative to the light folder.
        return listOf(photometryDir, TransitAudit.apDir(folder)).firstOrNull { isLinked(it) }
            ?.let { "${folder.folder.relativize(it)} in ${folder.folderName} is a junction or link \u2014 make it a real folder" }
    }

    /**
     * One whole photometry run: plate-solve the detection image and locate the stars on it, plan
     * the ROI, measure every calibrated frame in one PixInsight run, collect the CSVs, stage them
     * into ap/ and record the solved detection image. The scratch solve output is always removed.
     */
    fun runPhotometry(
        audit: TransitAudit.AuditReport,
        stars: Stars,
        seed: Seed,
        exe: Path,
        engine: ProcessingEngine,
        rigFolders: RigRunFolders,
        runsRoot: Path?,
        rigLabel: String,
        sink: LogSink,
        cancelled: () -> Boolean,
        now: () -> Instant = { Instant.now() },
        capabilities: PixInsightCapabilities = PixInsightCapabilities.fromPath(exe),
    ): Outcome {
        val folder = audit.folder
        val photometryDir = TransitAudit.photometryDir(folder)
        val record = audit.record
        // Computed before the readiness check, so every failure, even one for an unreadable
        // record, can report how many frames there were.
        val calibratedFrames = (record?.files ?: emptyList())
            .filter { it.role == "calibrated" }
            .mapNotNull { TransitAudit.entryPath(folder, it) }

        // The default checks are used here, so this repeats what the caller may already have been
        // shown, against the files as they are now.
        readinessProblem(audit)?.let { return failed(calibratedFrames, it) }
        // All three lookups start from the PixInsight executable. A lookup that finds nothing
        // gives null, and checkSetupProblem turns that into a message.
        val apScript = PlateSolveHelper.findSolverScript(exe, TransitAperturePhotometry.scriptPathParts)
        val solveScript = PlateSolveHelper.findSolverScript(exe)
        val astrometrySettings = PlateSolveHelper.findSolverScript(exe, TransitAperturePhotometry.configPathParts)
        // If the settings file cannot be read, the text is null, just as when the file is missing.
        val astrometrySettingsText = astrometrySettings
            ?.let { runCatching { Files.readString(it) }.getOrNull() }
        TransitAperturePhotometry.checkSetupProblem(capabilities, apScript, solveScript, astrometrySettingsText)
            ?.let { return failed(calibratedFrames, it) }
        TransitAperturePhotometry.findApostropheProblem(calibratedFrames)
            ?.let { return failed(calibratedFrames, it) }

        // Neither record!! nor last can throw here, because readinessProblem has already returned
        // a message when the record or its detection entry was missing.
        val detection = record!!.files.last { it.role == "detection" }
        val detectionFrame = photometryDir.resolve(detection.path).toAbsolutePath().normalize()
        val apDir = TransitAudit.apDir(folder)
        // For example, det.fits becomes det_ast.xisf. A name without a dot keeps its whole name
        // before the suffix.
        val detectionStem = detectionFrame.fileName.toString().substringBeforeLast('.') + "_ast.xisf"
        val plateSolvedInAp = apDir.resolve(detectionStem)
        // An existing solved image that the record does not vouch for belongs to someone else.
        if (Files.exists(plateSolvedInAp, LinkOption.NOFOLLOW_LINKS) && !record.isUpToDate(photometryDir, plateSolvedInAp)) {
            return failed(
                calibratedFrames,
                "$detectionStem in photometry${File.separator}ap was not written by NightFront \u2014 move it aside",
            )
        }
        // This is the last cancel check before a run folder is created and anything is written.
        if (cancelled()) return failed(calibratedFrames, "cancelled", cancelled = true)

        val runDir = ProcessingRunDirs.resolveRunDir(rigFolders, runsRoot)
        ProcessingRunDirs.writeRunOwner(runDir, folder.folderName, null)
        Files.createDirectories(runDir)
        // The solver writes its solved image here first. The finally block always deletes it,
        // including on early returns; ap/ receives only a copy.
        val solved = runDir.resolve("solve").resolve(detectionStem)

        try {
            sink.log(PhotometryMessages.plateSolvingNote())
            Files.createDirectories(solved.parent)
            // This may be null, and then no compass probes are added and no compass is built.
            val skyProbes = FinderChartRenderer.computeSkyProbes(stars.host)
            // The host, the comparisons and the compass probes are all located in the same solve.
            val solveStars = listOf(stars.host) + stars.comparisons +
                listOfNotNull(skyProbes?.north, skyProbes?.east)
            val plateSolveResult = runDir.resolve("plate-solve.json")
            val locateResult = runDir.resolve("locate.json")
            val endpoints = PlateSolveHelper.serversForSite(solveScript, null, null)
            val target = PlateSolveTarget(
                "detection", detectionFrame, solved,
                seed.raDeg, seed.decDeg, seed.arcsecPerPixel,
            )
            val run = PlateSolveRun(
                solveScript!!, listOf(target), plateSolveResult, endpoints,
                locate = PlateSolveLocate(locateResult, solveStars),
            )
            val script = runDir.resolve("plate-solve.js")
            val started = now()
            Files.writeString(
                script,
                ScriptFactory.plateSolveScript(
                    run,
                    ProcessingRunDirs.timestampFormat.format(started),
                    rigLabel,
                ),
            )
            // Read before solving, so that solvedSince can reject an output file left over from an
            // earlier run.
            val unsolvedStamp = PlateSolveHelper.creationTimeOf(detectionFrame)
            val solveLog = runDir.resolve("plate-solve.js.log")
            // One PixInsight run solves the target and locates the stars. Its timeout is sized for
            // one target and the number of solve servers.
            val attempted = engine.runStack(
                PixInsightRunRequest(
                    exe, script, solveLog, plateSolveResult,
                    PlateSolveHelper.solveTimeout(1, endpoints.size), true,
                ),
                { line -> sink.log(line) },
                cancelled,
            )
            // Cancel and not-started end the run at once. A Failed outcome still goes on, since
            // the result file may explain more.
            if (attempted is ProcessingOutcome.Cancelled) return failed(calibratedFrames, "cancelled while plate-solving the detection image", cancelled = true)
            if (attempted is ProcessingOutcome.NotStarted) return failed(calibratedFrames, "PixInsight did not start: ${attempted.reason}")
            // Decoding errors and a missing result file both become null, which counts as not
            // solved.
            val solveRun = runCatching {
                json.decodeFromString(PlateSolveRunResult.serializer(), Files.readString(plateSolveResult))
            }.getOrNull()
            val solveMaster = solveRun?.masters?.firstOrNull()
            // The solve counts only if the first master reports ok and the solved image is newer
            // than the stamp taken before the run.
            if (solveMaster?.ok != true || !PlateSolveHelper.solvedSince(solved, unsolvedStamp)) {
                // The reason is chosen in order: the solver's own error, then PixInsight's failure
                // reason, then a generic note.
                val reason = solveMaster?.error ?: (attempted as? ProcessingOutcome.Failed)?.reason ?: "PixInsight gave no solution"
                return failed(calibratedFrames, PhotometryMessages.notSolvedNote(reason))
            }
            val locate = runCatching {
                json.decodeFromString(LocateResult.serializer(), Files.readString(locateResult))
            }.getOrNull()
            // The point count must equal the star count, because everything below indexes points
            // by position (i + 1 for comparisons, n and n + 1 for probes).
            if (locate == null || !locate.ok || locate.width == null || locate.height == null ||
                locate.points.size != solveStars.size
            ) {
                return failed(calibratedFrames, PhotometryMessages.placementNote(locate?.error ?: "no result"))
            }

            // The host is passed as points[0]. Each comparison id is paired with points[i + 1],
            // which relies on the alignment checked just above.
            val planned = TransitAperturePhotometry.planRoi(
                locate.width,
                locate.height,
                locate.scale,
                stars.host.id,
                locate.points.first(),
                stars.comparisons.mapIndexed { i, star -> star.id to locate.points[i + 1] },
            )
            // A refusal ends the run. Otherwise the ROI is kept, along with the ids of the
            // comparisons that fell off the image.
            val (roi, offImage) = when (planned) {
                is TransitAperturePhotometry.PlacementResult.Refused -> return failed(calibratedFrames, planned.reason)
                is TransitAperturePhotometry.PlacementResult.Ok -> planned.roi to planned.offImage
            }
            if (offImage.isNotEmpty()) sink.log(PhotometryMessages.offImageNote(offImage))
            if (cancelled()) return failed(calibratedFrames, "cancelled after the plate solve", cancelled = true, offImage = offImage)

            // --- Measure: one wrapper instance over every frame. -----------------
            val stamp = now()
            // The stem names every output of this measurement and is carried into the record and
            // the Outcome.
            val stem = "nightfront-" + stampFormatter.format(stamp)
            val apScratch = runDir.resolve("ap")
            Files.createDirectories(apScratch)
            // A marker left over from an earlier run is deleted, so what runStack waits on, and
            // what collectOutcome and readPixInsightStatus read, comes only from this run.
            val marker = runDir.resolve("ap-marker.json")
            Files.deleteIfExists(marker)
            // One wrapper covers every calibrated frame against the solved image. The gain passed
            // in comes from agreeingMedian over the lights' egain values.
            val staging = TransitAperturePhotometry.WrapperRun(
                apScript!!,
                calibratedFrames,
                solved,
                apScratch.resolve(stem),
                stars.host.id,
                stars.host.raDeg,
                stars.host.decDeg,
                roi,
                marker,
                TransitAperturePhotometry.agreeingMedian(audit.lights.map { it.egain }),
                TransitAperturePhotometry.hasImageObjectsSetting(astrometrySettingsText!!),
            )
            val measure = runDir.resolve("aperture-photometry.js")
            Files.writeString(
                measure,
                TransitAperturePhotometry.buildWrapperScript(
                    staging,
                    ProcessingRunDirs.timestampFormat.format(stamp),
                    rigLabel,
                ),
            )
            sink.log(PhotometryMessages.measuringNote(calibratedFrames.size))
            val measureLog = runDir.resolve("aperture-photometry.js.log")
            // The timeout grows with the number of frames, since one PixInsight run measures them
            // all.
            val measured = engine.runStack(
                PixInsightRunRequest(
                    exe, measure, measureLog, marker,
                    TransitAperturePhotometry.runTimeout(calibratedFrames.size), true,
                ),
                { line -> sink.log(line) },
                cancelled,
            )
            if (measured is ProcessingOutcome.Cancelled) return failed(calibratedFrames, "cancelled while AperturePhotometry measured", cancelled = true, offImage = offImage)
            if (measured is ProcessingOutcome.NotStarted) return failed(calibratedFrames, "PixInsight did not start: ${measured.reason}", offImage = offImage)

            // --- Collect: the CSVs are the count truth. --------------
            val frameNames = calibratedFrames.mapTo(LinkedHashSet()) { it.fileName.toString() }
            // Counts come from the CSVs in scratch, checked against this run's frame names and
            // start time, not from PixInsight's exit status.
            val collected = TransitAperturePhotometry.collectOutcome(apScratch, stem, marker, frameNames, stamp.toEpochMilli())
            if (collected is TransitAperturePhotometry.Outcome.Failed) {
                // PixInsight's failure reason, if any, is added in parentheses. The stem is kept
                // so that the scratch output can be found.
                val pixInsightReason = (measured as? ProcessingOutcome.Failed)?.reason?.let { " ($it)" } ?: ""
                return Outcome(
                    null, calibratedFrames.size,
                    collected.reason + pixInsightReason + " (PixInsight's output is in $runDir)",
                    offImage = offImage, stem = stem,
                )
            }
            // Catalog failures are only logged and do not fail the run.
            if (collected is TransitAperturePhotometry.Outcome.Measured && collected.catalogFailures.isNotEmpty()) {
                sink.log(PhotometryMessages.catalogNote(collected.catalogFailures))
            }

            // --- Stage the CSVs into ap/ and record the solved detection image. --
            val stageMessages = mutableListOf<String>()
            // Staging errors are kept rather than returned, so the solved image and the field are
            // still recorded.
            stageIntoAp(apScratch, stem, apDir)?.let { stageMessages.add(it) }
            val displayPath = TransitAudit.relativePath(photometryDir, plateSolvedInAp)
            val hostPoint = locate.points.first()
            // The x!! and y!! here rely on the host point having coordinates after the locate
            // checks.
            val hostStar = TransitPhotometryRecord.Placed(stars.host.id, hostPoint.x!!, hostPoint.y!!)
            // Only comparison stars that landed on the image are recorded.
            val compStars = stars.comparisons.mapIndexedNotNull { i, star ->
                locate.points[i + 1]
                    .takeIf { with(TransitAperturePhotometry) { it.isOnImage(locate.width, locate.height) } }
                    ?.let { TransitPhotometryRecord.Placed(star.id, it.x!!, it.y!!) }
            }
            // The probes follow the host and the comparisons. With 3 comparisons n is 4, so the
            // probes are read from points[4] and points[5]; getOrNull gives null if a probe is
            // absent.
            val probeCompass = if (skyProbes != null) {
                // The first compass probe follows the host and the comparisons; the second comes next.
                val n = 1 + stars.comparisons.size
                FinderChartRenderer.buildCompass(
                    locate.points.first(),
                    locate.points.getOrNull(n),
                    locate.points.getOrNull(n + 1),
                )
            } else {
                null
            }
            val field = TransitPhotometryRecord.Field(
                stem, displayPath, locate.width, locate.height, hostStar, compStars, probeCompass,
            )
            // If no PixInsight status can be read from the marker, apRun is recorded as null.
            val pixelCoordinates = TransitAperturePhotometry.readPixInsightStatus(marker)
                ?.let { TransitPhotometryRecord.ApRun(stem, it.toString()) }
            saveDetectionRecord(folder, solved, plateSolvedInAp, detection.path, field, pixelCoordinates)
                ?.let { stageMessages.add(it) }

            // Staging and record problems are joined with "; " into the failure, so a measured run
            // with such problems is not a success.
            val stampFailure = stageMessages.takeIf { it.isNotEmpty() }?.joinToString("; ")
            // When the CSVs do not give an image count, the frame count is used instead. An Errors
            // result keeps its error list and reports no measured count.
            return when (collected) {
                is TransitAperturePhotometry.Outcome.Measured -> Outcome(
                    collected.images ?: calibratedFrames.size, calibratedFrames.size, stampFailure,
                    offImage = offImage, stem = stem,
                )
                is TransitAperturePhotometry.Outcome.Errors -> Outcome(
                    null, calibratedFrames.size, stampFailure, collected.errors, offImage, stem = stem,
                )
                is TransitAperturePhotometry.Outcome.Failed -> error("unreachable")
            }
        } catch (e: Exception) {
            // Any exception becomes a failure. describe may give null for a type with no simple
            // name, and toString turns that into text.
            return failed(calibratedFrames, describe(e).toString())
        } finally {
            // Cleanup is wrapped in runCatching, so a failed delete never hides the outcome being
            // returned.
            runCatching { Files.deleteIfExists(solved) }
        }
    }

    /**
     * Stage this run's AperturePhotometry CSVs from [scratch] into [apDir]: copy them into a staging
     * folder, then move them in, replacing same-named files. A failed move removes the files already
     * moved. Returns an error message, or null when every file staged.
     */
    fun stageIntoAp(
        scratch: Path,
        stem: String,
        apDir: Path,
        copy: (Path, Path) -> Unit = ::streamInto,
        move: (Path, Path) -> Unit = ::moveInto,
    ): String? {
        // The staging folder sits inside apDir, so the moves below stay on the same filesystem. It
        // is hidden and named after the stem.
        val staging = apDir.resolve(".$stem.nfstaging")
        try {
            Files.createDirectories(apDir)
            // Leftovers from an interrupted earlier staging of the same stem are wiped before
            // copying.
            staging.toFile().deleteRecursively()
            Files.createDirectories(staging)
            // Only expected output names that exist as regular files in scratch are staged. If
            // none exist, nothing is moved and the result is null.
            val names = TransitAperturePhotometry.outputFileNames(stem)
                .filter { Files.isRegularFile(scratch.resolve(it)) }
            // A copy failure returns before ap/ is touched, and the finally block discards the
            // staging folder.
            for (name in names) {
                try {
                    copy(scratch.resolve(name), staging.resolve(name))
                } catch (e: Exception) {
                    return "copying $name into ap failed: ${describe(e)}"
                }
            }
            // The timestamps are fixed in staging, before any file is visible in ap/.
            stampErrorsCsv(staging, names)?.let { return it }
            val moved = mutableListOf<Path>()
            // Sorting by the boolean moves the errors CSV last. For example, with images.csv and
            // errors.csv, images.csv goes in first.
            for (name in names.sortedBy { it.endsWith("-errors.csv", ignoreCase = true) }) {
                val target = apDir.resolve(name)
                try {
                    move(staging.resolve(name), target)
                    moved.add(target)
                } catch (e: Exception) {
                    // Only targets moved in this call are deleted. Same-named files that they
                    // replaced are not put back.
                    moved.forEach { runCatching { Files.deleteIfExists(it) } }
                    return "moving $name into ap failed: ${describe(e)}"
                }
            }
            return null
        } catch (e: Exception) {
            // This catches failures outside the per-file steps, such as creating apDir or the
            // staging folder.
            return "copying the AperturePhotometry CSVs into ap failed: ${describe(e)}"
        } finally {
            // Always removed, whether staging finished, failed partway or hit an exception.
            runCatching { staging.toFile().deleteRecursively() }
        }
    }

    /**
     * Copy the solved detection image into ap/ and record it in the photometry record, removing
     * earlier solved images the record still vouches for. Returns the joined messages of whatever
     * went wrong, or null when everything landed.
     */
    private fun saveDetectionRecord(
        folder: ImageGrouping.Light,
        solved: Path,
        destination: Path,
        detectionFile: String,
        field: TransitPhotometryRecord.Field,
        pixelCoordinates: TransitPhotometryRecord.ApRun?,
    ): String? {
        // The record is reloaded here rather than taken from the audit, so the update starts from
        // the copy currently on disk.
        val photometryDir = TransitAudit.photometryDir(folder)
        try {
            // The solved image is copied, not moved. runPhotometry deletes its scratch solve
            // output in its finally block.
            streamInto(solved, destination)
        } catch (e: Exception) {
            return "copying the solved detection image into ap failed: ${describe(e)}"
        }
        return when (val loaded = TransitPhotometryRecord.load(photometryDir)) {
            is TransitPhotometryRecord.LoadResult.Ok -> {
                var record = loaded.record
                // The entry stores the size and modification time of the copy in ap/, which is
                // what later isUpToDate checks compare against.
                val size = TransitFitsManifest.sizeOrNull(destination)
                val mtime = TransitFitsManifest.mtimeOrNull(destination)
                if (size == null || mtime == null) {
                    return "the solved detection image ${destination.fileName} could not be read back"
                }
                val solvedName = TransitAudit.relativePath(photometryDir, destination)
                val errors = mutableListOf<String>()
                val apDir = TransitAudit.apDir(folder).toAbsolutePath().normalize()
                // Path equality ignores case, so a solved entry whose path differs only in case is
                // not treated as superseded.
                val superseded = record.files.filter { it.role == "solved" && !it.path.equals(solvedName, ignoreCase = true) }
                for (row in superseded) {
                    val oldPath = photometryDir.resolve(row.path).toAbsolutePath().normalize()
                    // A file is deleted only if it sits directly in ap/ and still matches its
                    // entry. Otherwise only the entry is dropped and the file is left alone.
                    if (oldPath.parent == apDir && record.isUpToDate(photometryDir, oldPath)) {
                        try {
                            Files.deleteIfExists(oldPath)
                        } catch (e: Exception) {
                            errors.add("the earlier solved image ${oldPath.fileName} was not removed (${describe(e)})")
                            // After a failed delete, the old entry stays in the record and the
                            // error is reported.
                            continue
                        }
                    }
                    record = record.withoutEntry(row.path)
                }
                // The new solved entry points back to the detection file, and the field and apRun
                // replace the previous values.
                val updated = record
                    .withEntry(TransitPhotometryRecord.Entry(solvedName, "solved", size, mtime, detectionFile))
                    .copy(field = field, apRun = pixelCoordinates)
                // save returns an error text or null. A failed save is reported together with any
                // earlier delete errors.
                TransitPhotometryRecord.save(photometryDir, updated)
                    ?.let { errors.add("saving the photometry record failed: $it") }
                errors.takeIf { it.isNotEmpty() }?.joinToString("; ")
            }
            is TransitPhotometryRecord.LoadResult.Unreadable ->
                ".nightfront-photometry.json cannot be read (${loaded.reason})"
        }
    }

    // The errors CSV must not look older than the images CSV of the same set.
    private fun stampErrorsCsv(staging: Path, names: List<String>): String? {
        // If either CSV is absent from names or from staging, there is nothing to compare, and
        // null is returned.
        val errorsCsv = names.firstOrNull { it.endsWith("-errors.csv", ignoreCase = true) }
            ?.let { staging.resolve(it) } ?: return null
        val imagesCsv = names.firstOrNull { it.endsWith("-images.csv", ignoreCase = true) }
            ?.let { staging.resolve(it) } ?: return null
        if (!Files.isRegularFile(errorsCsv) || !Files.isRegularFile(imagesCsv)) return null
        return try {
            val imagesTime = Files.getLastModifiedTime(imagesCsv)
            // The errors CSV is only ever moved forward. For example, if images.csv is at t = 10
            // and errors.csv at t = 8, errors.csv is set to 10; if errors.csv is at 12, it stays
            // at 12.
            if (Files.getLastModifiedTime(errorsCsv) < imagesTime) {
                Files.setLastModifiedTime(errorsCsv, imagesTime)
            }
            null
        } catch (e: Exception) {
            "stamping ${errorsCsv.fileName} failed: ${describe(e)}"
        }
    }

    // Atomic move where the filesystem supports it, plain replace otherwise.
    private fun moveInto(source: Path, target: Path) {
        // REPLACE_EXISTING is used in both paths. Only the lack of atomic-move support falls back;
        // any other IOException propagates.
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Copy [source] to [target] through a hidden partial file beside the target, checking the byte
     * count before moving it into place, so a half-copied file never survives.
     */
    internal fun streamInto(source: Path, target: Path) {
        // The partial file sits next to the target, so the final move can be atomic on filesystems
        // that support it.
        val partial = target.resolveSibling(".${target.fileName}.nfpartial")
        try {
            Files.newInputStream(source).use { input ->
                Files.newOutputStream(partial).use { output -> input.copyTo(output) }
            }
            // The sizes are compared after both streams are closed. A short copy throws, leaving
            // the target untouched.
            if (Files.size(source) != Files.size(partial)) {
                throw IOException("copied ${Files.size(partial)} of ${Files.size(source)} bytes")
            }
            moveInto(partial, target)
        } finally {
            // This removes the partial file after a failed copy, check or move. After a successful
            // move there is nothing left to delete.
            runCatching { Files.deleteIfExists(partial) }
        }
    }
}
