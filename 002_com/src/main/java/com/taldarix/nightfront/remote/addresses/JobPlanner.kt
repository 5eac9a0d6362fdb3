package com.taldarix.nightfront.remote.addresses

import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.CalibrationLevel
import com.taldarix.nightfront.processing.CalibrationResult
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.Debayering
import com.taldarix.nightfront.processing.FileNames
import com.taldarix.nightfront.processing.FilterBlock
import com.taldarix.nightfront.processing.FlatIntegrationSettings
import com.taldarix.nightfront.processing.FrameKind
import com.taldarix.nightfront.processing.PixInsightRunner
import com.taldarix.nightfront.processing.PixInsightScriptWriter
import com.taldarix.nightfront.processing.PlannedStack
import com.taldarix.nightfront.processing.ProcessingEngine
import com.taldarix.nightfront.processing.ProcessingRunDirs
import com.taldarix.nightfront.processing.SirilRunner
import com.taldarix.nightfront.processing.StackGroup
import com.taldarix.nightfront.processing.StackGroupKey
import com.taldarix.nightfront.processing.StackGroupPlan
import com.taldarix.nightfront.processing.StackingSettings
import com.taldarix.nightfront.processing.XisfConversion
import com.taldarix.nightfront.remote.CosmeticSource
import com.taldarix.nightfront.remote.LocalJobExecutor
import com.taldarix.nightfront.remote.PathStyle
import com.taldarix.nightfront.remote.ProjectRoot
import com.taldarix.nightfront.remote.RemoteJob
import com.taldarix.nightfront.remote.Resolver
import com.taldarix.nightfront.remote.SettingsCodecs
import com.taldarix.nightfront.remote.TreePath
import com.taldarix.nightfront.remote.server.WriteProbe
import com.taldarix.nightfront.remote.resamplingProblem

import java.nio.file.Files
import java.nio.file.Path

import kotlinx.serialization.json.JsonObject

/**
 * The interpreter of every name a remote job carries. [planCalibration],
 * [planStack] and [planMasters] answer a job with either a runnable [Plan]
 * or one human-readable refusal ([PlanResult]) and run nothing.
 *
 * Every path the job names resolves under this server's own Projects
 * folder ([ProjectRoot]).
 */
object JobPlanner {
    /** The decided job: the engine on its executable, the options it runs
     *  under and its settings in encoded form. [CalibrationPlan],
     *  [StackPlan] and [MasterBuildPlan] are the concrete plans. */
    sealed interface Plan {
        /** The engine that reads and writes these paths. */
        val engine: CalibrationTool

        /** The options the plan runs under. */
        val options: ServerSettings

        /** The plan's settings in encoded form. */
        val contents: JsonObject
    }

    /** The decided calibration: the rebuilt jobs, the Calibrated folder,
     *  the cosmetic plan, and the path→index table the browser draws from. */
    class CalibrationPlan(
        override val engine: CalibrationTool,
        val frames: List<CalibrationJob>,
        val calibratedDir: Path,
        val settings: CosmeticSource.Transported,
        /** What the absolute paths above were resolved against: the
         *  server's own mount of the tree the client's coordinates resolve
         *  under here. */
        val root: ProjectRoot,
        val paths: Map<Path, Int>,
        override val options: ServerSettings,
        override val contents: JsonObject,
        /** The resample factor the job asked for. */
        val integerResample: Int,
    ) : Plan

    /** The decided stack: the settings, each group with its plan and
     *  destination, and the index table the browser draws from. */
    class StackPlan(
        override val engine: CalibrationTool,
        val groups: List<StackGroupPlan>,
        val settings: StackingSettings,
        /** The producing root, as [CalibrationPlan.root]. */
        val root: ProjectRoot,
        val paths: Map<Path, Int>,
        override val options: ServerSettings,
        override val contents: JsonObject,
    ) : Plan {
        /** The frames this job covers, for the worker's lifecycle lines. */
        val countFrames: Int get() = groups.sumOf { it.planned.group.allFrames.size }
    }

    /** The decided master build: each job rebuilt as the writer input,
     *  the flat-integration settings, and the output-path index the
     *  browser draws from. */
    class MasterBuildPlan(
        override val engine: CalibrationTool,
        val masters: List<PixInsightScriptWriter.MasterBuildJob>,
        val settings: FlatIntegrationSettings,
        val masterIndexes: Map<Path, Int>,
        /** The producing root, as [CalibrationPlan.root]. */
        val root: ProjectRoot,
        val paths: Map<Path, Int>,
        override val options: ServerSettings,
        override val contents: JsonObject,
    ) : Plan

    /** The planner's whole voice: a decided [plan] or one refusal. */
    sealed interface PlanResult {
        /** The plan runs on this server, under the settings in hand. */
        data class Accepted(val plan: Plan) : PlanResult

        /** The plan does not run here, stated plainly and whole. */
        data class Refused(val reason: String) : PlanResult
    }

    /** Thrown by the builders; [planCalibration], [planStack] and
     *  [planMasters] answer it as [PlanResult.Refused]. */
    private class PlanException(val reason: String) : Exception(reason)

    /**
     * This pairs the named engine with the root that every path of the job resolves under.
     */
    private class EngineTarget(val engine: CalibrationTool, val root: ProjectRoot)

    /**
     * The return type is Nothing, so fail can end an elvis chain or a when branch.
     */
    private fun fail(reason: String): Nothing = throw PlanException(reason)

    /** Decide a calibrate job against this server's own configuration:
     *  an absent executable is a refusal, not a guess at a default. */
    fun planCalibration(calibrate: RemoteJob.Calibrate, options: ServerSettings): PlanResult =
        try {
            /**
             * Only PlanException becomes a refusal. Any other exception thrown while building
             * escapes planCalibration to its caller, which is why the builders check indices and
             * names before they use them.
             */
            PlanResult.Accepted(buildCalibrationPlan(calibrate, options))
        } catch (refusal: PlanException) {
            PlanResult.Refused(refusal.reason)
        }

    /** Decide a stack job against this server's own configuration. */
    fun planStack(stack: RemoteJob.Stack, options: ServerSettings): PlanResult =
        try {
            PlanResult.Accepted(buildStackPlan(stack, options))
        } catch (refusal: PlanException) {
            PlanResult.Refused(refusal.reason)
        }

    /** Decide a master build against this server's own configuration. */
    fun planMasters(
        masters: RemoteJob.BuildMasters,
        options: ServerSettings,
        processing: ProcessingEngine,
    ): PlanResult = try {
        PlanResult.Accepted(buildMasterPlan(masters, options, processing))
    } catch (refusal: PlanException) {
        PlanResult.Refused(refusal.reason)
    }

    /** The engine the job names, against this server's own configuration:
     *  its executable must be set and not reported broken, the Projects
     *  folder must be set and reachable and usable as the root every path
     *  resolves under, and the working folder must be local. */
    private fun resolveEngine(engineId: String, options: ServerSettings): EngineTarget {
        // Engines are matched by their shipped id, not by enum name.
        val engine = CalibrationTool.entries.firstOrNull { it.id == engineId } ?: fail(
            "This server does not know the calibration engine \"$engineId\" — " +
                "it may be an older NightFront than the client."
        )
        // The when must cover every CalibrationTool entry, so adding an engine does not compile
        // until it has an executable branch here.
        val exe = when (engine) {
            CalibrationTool.PIXINSIGHT -> options.pixInsightExe
            CalibrationTool.SIRIL -> options.sirilExe
        } ?: fail(
            "No ${engine.label} executable is set on this server " +
                "(App settings › Paths)."
        )
        val status = when (engine) {
            // A null status means the runner reported nothing wrong.
            CalibrationTool.PIXINSIGHT -> PixInsightRunner.executableStatus(exe)
            CalibrationTool.SIRIL -> SirilRunner.executableStatus(exe)
        }
        // A warning status (⚠️) still runs; any other reported problem
        // refuses.
        if (status != null && !status.startsWith("\u26a0\uFE0F")) fail(
            "${engine.label} on this server: $status"
        )
        // Nothing in the job can be resolved without this folder, so a missing one refuses before
        // any path is tried.
        val projects = options.projectsRoot ?: fail(
            "This server has no Projects folder set (App settings › Paths), so it " +
                "cannot open any path the job names."
        )
        // isDirectory is false both for a missing path and for an unreachable one, so both get the
        // same refusal.
        if (!Files.isDirectory(projects)) fail(
            "This server's Projects folder $projects is not reachable — is the " +
                "share mounted, and the path right?"
        )
        // A Projects folder that cannot serve as a tree root is a refusal
        // with its reason.
        val root = runCatching {
            // The path style is detected from the folder's own text, so the root follows the
            // server's separators, not the client's.
            ProjectRoot(PathStyle.detect(projects.toString()), projects.toString())
        }.getOrElse { failure ->
            fail(
                "This server's Projects folder $projects cannot be used as a " +
                    "tree root: ${failure.message}"
            )
        }
        // This check runs for every engine, even though the wording names PixInsight.
        if (!ProcessingRunDirs.isLocalPath(options.workingRoot)) fail(
            "This server's working folder ${options.workingRoot} is a network path. " +
                "PixInsight cannot write to one and fails silently — choose a folder " +
                "on a local drive (App settings › Paths)."
        )
        return EngineTarget(engine, root)
    }

    /** Frame paths resolved under the server's root and confirmed
     *  readable. */
    private fun resolveFramePaths(job: RemoteJob, root: ProjectRoot): List<Path> = buildList {
        for (frame in job.frames) {
            val path = resolvePath(root, frame.path)
            checkReadable(path)?.let { problem ->
                fail(
                    "Cannot read $path (${frame.path} in the job): " +
                        "$problem."
                )
            }
            add(path)
        }
    }

    private fun buildCalibrationPlan(
        calibrate: RemoteJob.Calibrate,
        options: ServerSettings,
    ): CalibrationPlan {
        // An empty job is refused before any engine or folder is consulted.
        if (calibrate.jobs.isEmpty()) fail("The job names nothing to calibrate.")
        for ((position, job) in calibrate.jobs.withIndex()) {
            if (job.lightIndices.isEmpty()) fail(
                "Batch ${position + 1} of the job names no lights."
            )
            // Indices are checked here so that lightPaths[it] further down cannot throw
            // IndexOutOfBoundsException, which would escape the refusal handling.
            job.lightIndices.firstOrNull { it !in calibrate.frames.indices }?.let { bad ->
                fail(
                    "Batch ${position + 1} of the job names frame #$bad, but the " +
                        "job carries only ${calibrate.frames.size} frame(s)."
                )
            }
        }
        // The job's own shape is checked before the server's configuration, so an empty or
        // out-of-range job is refused for that reason whatever state the engine or folders are in.
        val (engine, root) = resolveEngine(calibrate.engine, options).let { it.engine to it.root }
        // A resample factor this engine cannot produce here is refused
        // before any path is resolved.
        resamplingProblem(calibrate.integerResample, engine, photometry = false)?.let {
            // The engine's label prefixes the resampling problem, so it reads like the other
            // engine refusals.
            fail("${engine.label} on this server: $it")
        }
        val settings = calibrate.cosmetic.settings.toCosmeticCorrectionSettings()
        val defects = calibrate.cosmetic.defects.map { it.toProcessingRow() }
        val transported = CosmeticSource.Transported(settings, defects, calibrate.cosmetic.defectMapSha256)
        // Cosmetic settings this engine cannot apply are refused.
        (CalibrationResult.from(transported.settings, transported.defects, transported.defectMapSha256, engine) as? CalibrationResult.Refused)?.let {
            // Only a Refused result stops the plan. Any other result lets it go on.
            fail(it.message)
        }
        // Every frame the job carries must be readable, even one that no batch names. The result
        // is in job order, so lightPaths[i] is frame i.
        val lightPaths = resolveFramePaths(calibrate, root)
        // Masters resolve under the project root like lights; one entry
        // per path the job names, whatever roles it plays.
        val masterPaths = mutableMapOf<TreePath, Path>()
        for (job in calibrate.jobs) {
            for (slot in listOfNotNull(job.masterBias, job.masterDark, job.masterFlat)) {
                // getOrPut resolves and probes a master shared by several batches only once. Every
                // named slot is inserted here, so the getValue calls below always find their key.
                masterPaths.getOrPut(slot) {
                    val path = resolvePath(root, slot)
                    checkReadable(path)?.let { problem ->
                        fail(
                            "Cannot read the master $path ($slot " +
                                "in the job): $problem."
                        )
                    }
                    path
                }
            }
        }
        val rebuilt = buildList {
            for (job in calibrate.jobs) {
                add(
                    CalibrationJob(
                        lights = job.lightIndices.map { lightPaths[it] },
                        masterBias = job.masterBias?.let { masterPaths.getValue(it) },
                        masterDark = job.masterDark?.let { masterPaths.getValue(it) },
                        masterFlat = job.masterFlat?.let { masterPaths.getValue(it) },
                        filter = job.filter,
                        bayerPattern = job.bayerPattern,
                        // The client's debayer decision, as shipped.
                        debayer = job.debayer,
                        panel = job.panel,
                        binning = job.binning,
                    )
                )
            }
        }
        // This runs after the rebuild because the check needs each CalibrationJob to compute where
        // the writer puts its frames.
        val calibratedDir = resolveCalibratedDir(calibrate, rebuilt, root)
        // One cache serves every folder in this plan, so folders that share a nearest existing
        // ancestor are probed together.
        val writable = hashMapOf<Path, String?>()
        // Job dirs can sit deeper than the Calibrated folder itself.
        for (dir in (listOf(calibratedDir) + rebuilt.map { LocalJobExecutor.jobDirFor(calibratedDir, it) }).distinct()) {
            checkWritable(dir, writable)?.let { problem ->
                fail("Cannot write to $dir: $problem.")
            }
        }
        return CalibrationPlan(
            engine = engine,
            frames = rebuilt, calibratedDir = calibratedDir,
            settings = transported,
            root = root, paths = indexPaths(lightPaths), options = options,
            contents = SettingsCodecs.cosmeticCorrectionCodec.encode(settings),
            integerResample = calibrate.integerResample,
        )
    }

    private fun buildStackPlan(
        stack: RemoteJob.Stack,
        options: ServerSettings,
    ): StackPlan {
        // The same early refusal applies: nothing to stack means nothing is checked on this
        // server.
        if (stack.groups.isEmpty()) fail("The job names nothing to stack.")
        // Headers pair with frames by position. metadata[index] below depends on the two lists
        // having equal length.
        if (stack.headers.size != stack.frames.size) fail(
            "The job carries ${stack.frames.size} frame(s) but ${stack.headers.size} " +
                "header(s) — they must pair up."
        )
        for ((position, group) in stack.groups.withIndex()) {
            if (group.blocks.isEmpty()) fail(
                "Group ${position + 1} (${group.label}) of the job has no filter " +
                    "blocks."
            )
            for (block in group.blocks) {
                if (block.frameIndices.isEmpty()) fail(
                    "Group ${position + 1} (${group.label})'s ${block.filter} block " +
                        "names no frames."
                )
                block.frameIndices.firstOrNull { it !in stack.frames.indices }?.let { bad ->
                    fail(
                        "Group ${position + 1} (${group.label}) names frame #$bad, but " +
                            "the job carries only ${stack.frames.size} frame(s)."
                    )
                }
            }
        }
        val (engine, root) = resolveEngine(stack.engine, options).let { it.engine to it.root }
        val settings = stack.settings.toStackingSettings()
        Resolver.remoteBlockReason(engine, settings)?.let { fail(it) }
        val resolvedPaths = resolveFramePaths(stack, root)
        // resolvedPaths is in job order, so metadata[i] belongs to frame i. The block indices
        // checked above can therefore index it directly.
        val metadata = resolvedPaths.mapIndexed { index, path ->
            stack.headers[index].toMetadata(path, stack.frames[index].dateObs)
        }
        val writable = hashMapOf<Path, String?>()
        val planned = buildList {
            for (group in stack.groups) {
                // Pixel sources are matched by id. An unknown one refuses the whole job.
                val pixelSource = CalibrationLevel.entries.firstOrNull { it.id == group.pixelSource } ?: fail(
                    "This server does not know the pixel source \"${group.pixelSource}\" " +
                        "group ${group.label} names — it may be an older NightFront than " +
                        "the client."
                )
                val destinationDir = resolvePath(root, group.destination)
                // The nearest existing ancestor is what must be writable
                // for the worker to create the run dirs.
                checkWritable(destinationDir, writable)?.let { problem ->
                    fail("Cannot write to $destinationDir: $problem.")
                }
                // Skip reasons, calibrated forms and source CFA are all keyed by block.fromIndex.
                // If two blocks in a group share a fromIndex, toMap keeps the later block's value.
                add(
                    StackGroupPlan(
                        planned = PlannedStack(
                            group = StackGroup(
                                key = StackGroupKey(group.targetKey, group.binningKey),
                                filterBlocks = group.blocks.map { block ->
                                    FilterBlock(
                                        block.filter,
                                        block.frameIndices.map { metadata[it] },
                                        block.fromIndex,
                                        block.toIndex,
                                    )
                                },
                            ),
                            warnings = emptyList(),
                            blocked = null,
                            unstackableFilters = group.blocks.mapNotNull { block ->
                                block.unstackableReason?.let { block.fromIndex to it }
                            }.toMap(),
                        ),
                        label = group.label,
                        masterFolder = destinationDir,
                        pixelSource = pixelSource,
                        wantedFormByBlock = group.blocks.mapNotNull { block ->
                            block.form?.let { id ->
                                val mode = Debayering.entries.firstOrNull { it.id == id } ?: fail(
                                    "This server does not know the calibrated form " +
                                        "\"$id\" group ${group.label}'s ${block.filter} " +
                                        "block names — it may be an older NightFront " +
                                        "than the client."
                                )
                                // A form id this server does not know refuses the whole job, not
                                // just that block.
                                block.fromIndex to mode
                            }
                        }.toMap(),
                        originalsCfaByBlock = group.blocks.mapNotNull { block ->
                            block.originalsCfa?.let { block.fromIndex to it }
                        }.toMap(),
                        solveHint = null,
                    )
                )
            }
        }
        return StackPlan(
            engine = engine, groups = planned, settings = settings,
            root = root, paths = indexPaths(resolvedPaths),
            options = options,
            contents = SettingsCodecs.stackingSettingsCodec.encode(settings),
        )
    }

    private fun buildMasterPlan(
        masters: RemoteJob.BuildMasters,
        options: ServerSettings,
        processing: ProcessingEngine,
    ): MasterBuildPlan {
        // The same early refusal applies to an empty master build.
        if (masters.groups.isEmpty()) fail("The job names nothing to build.")
        for ((position, group) in masters.groups.withIndex()) {
            if (group.frameIndices.isEmpty()) fail(
                "Master ${position + 1} of the job names no frames."
            )
            group.frameIndices.firstOrNull { it !in masters.frames.indices }?.let { bad ->
                fail(
                    "Master ${position + 1} of the job names frame #$bad, but the " +
                        "job carries only ${masters.frames.size} frame(s)."
                )
            }
        }
        val (engine, root) = resolveEngine(masters.engine, options).let { it.engine to it.root }
        val settings = masters.flatIntegration.toFlatIntegrationSettings()
        val framePaths = resolveFramePaths(masters, root)
        // Pre-calibration masters resolve under the project root the same
        // way the frames do.
        val preCalibrateMasters = mutableMapOf<TreePath, Path>()
        for (group in masters.groups) {
            group.calibrateWith?.let { tag ->
                preCalibrateMasters.getOrPut(tag) {
                    val path = resolvePath(root, tag)
                    checkReadable(path)?.let { problem ->
                        fail(
                            "Cannot read the pre-calibration master $path " +
                                "($tag in the job): $problem."
                        )
                    }
                    path
                }
            }
        }
        // The Siril preflight: XISF inputs this Siril cannot read are
        // refused now, named with their remedy.
        if (engine == CalibrationTool.SIRIL) {
            val exe = checkNotNull(options.sirilExe) { "machine() already required a Siril executable" }
            // The session is opened only for Siril, and only after every frame and master path has
            // resolved and proved readable.
            val capabilities = processing.openSession(exe)
            findXisfProblem(masters, framePaths, capabilities.readsXisf)
                ?.let { fail(it) }
            // Pre-calibration masters, deduped by resolved path, are
            // planned for conversion; one with no converter on this
            // machine refuses the job.
            if (preCalibrateMasters.isNotEmpty()) {
                // A missing status or a warning status counts as warned.
                val pixInsightStatus = PixInsightRunner.executableStatus(options.pixInsightExe)
                // This only feeds the conversion plan and never refuses on its own.
                val pixInsightWarned = pixInsightStatus?.startsWith("\u26a0\uFE0F") ?: true
                val plans = preCalibrateMasters.values.distinct().map { path ->
                    XisfConversion.planConversion(
                        path = path,
                        fitExists = { candidate -> Files.exists(candidate) },
                        sirilAvailable = capabilities.readsXisf,
                        pixInsightAvailable = pixInsightWarned,
                    )
                }
                // All blocked masters are named in one refusal, not just the first.
                val blocked = plans.filterIsInstance<XisfConversion.ConversionPlan.Blocked>()
                if (blocked.isNotEmpty()) {
                    fail(XisfConversion.unreadableXisfMessage(blocked.map { it.xisf }))
                }
            }
        }
        // The kind is matched against the enum's exact name, so case matters.
        val rebuilt = masters.groups.map { group ->
            PixInsightScriptWriter.MasterBuildJob(
                kind = findFrameKind(group.kind),
                frames = group.frameIndices.map { framePaths[it] },
                outputPath = resolvePath(root, group.output),
                calibrateWith = group.calibrateWith?.let {
                    preCalibrateMasters.getValue(it)
                },
                flatDarkKind = group.calibrateWithKind?.let(::findFrameKind),
                keywords = group.keywords.map { it.toEntry() },
            )
        }
        val writable = hashMapOf<Path, String?>()
        // Each distinct output folder is checked once. Its parent need not exist yet, as long as a
        // writable ancestor does.
        for (dir in rebuilt.map { it.outputPath.parent }.distinct()) {
            checkWritable(dir, writable)?.let { problem ->
                fail("Cannot write to $dir: $problem.")
            }
        }
        return MasterBuildPlan(
            engine = engine, masters = rebuilt, settings = settings,
            masterIndexes = rebuilt.withIndex().associate {
                // The key is the normalized absolute output path. If two masters name the same
                // output, associate keeps the later index.
                it.value.outputPath.toAbsolutePath().normalize() to it.index
            },
            root = root, paths = indexPaths(framePaths),
            options = options,
            contents = SettingsCodecs.flatIntegrationCodec.encode(settings),
        )
    }

    /** A shipped kind name back to the live enum, or a refusal for a name
     *  this server does not know. */
    private fun findFrameKind(name: String): FrameKind =
        FrameKind.entries.firstOrNull { it.name == name }
            ?: fail(
                "This server does not know the frame kind \"$name\" the job names " +
                    "— it may be an older NightFront than the client."
            )

    /** The refusal, with its remedy, for XISF frames meeting a Siril that
     *  cannot read XISF. Null = everything in the job is readable. */
    private fun findXisfProblem(
        masters: RemoteJob.BuildMasters,
        framePaths: List<Path>,
        readsXisf: Boolean,
    ): String? {
        // A Siril that reads XISF skips the count entirely.
        if (readsXisf) return null
        // A frame is counted once for each group that names it, so a frame used by two masters
        // counts twice.
        val xisfCount = masters.groups.sumOf { group ->
            group.frameIndices.count { FileNames.fileExtension(framePaths[it]).equals("xisf", ignoreCase = true) }
        }
        if (xisfCount == 0) return null
        return "This server's Siril build cannot read XISF and $xisfCount " +
            "calibration sub(s) are .xisf — install a libXISF-enabled Siril build there " +
            "(siril-cli -f should list XISF)."
    }

    /**
     * Keys are absolute and normalized, so lookups made from other path forms match. For example,
     * frames [a.fit, b.fit] give {/abs/a.fit→0, /abs/b.fit→1}. If two entries normalize to the
     * same path, the later index wins.
     */
    private fun indexPaths(paths: List<Path>): Map<Path, Int> =
        paths.withIndex().associate { it.value.toAbsolutePath().normalize() to it.index }

    /** The one Calibrated folder all the job's destinations sit in: each
     *  destination, less the job-dir levels this server's writer appends,
     *  names its Calibrated folder, and must be exactly where this server's
     *  calibration writes that batch. Destinations under more than one
     *  Calibrated folder are refused. */
    private fun resolveCalibratedDir(
        calibrate: RemoteJob.Calibrate,
        rebuiltJobs: List<CalibrationJob>,
        root: ProjectRoot,
    ): Path {
        // Path arithmetic on a fixed stand-in, so the depth the writer
        // appends cannot be confused with anything else the path carries.
        val stand_in = Path.of("x")
        val roots = mutableListOf<TreePath>()
        // How many segments the writer appends below the Calibrated
        // folder, from the writer itself.
        for ((position, job) in calibrate.jobs.withIndex()) {
            // The writer is asked for the job dir under a one-segment base, and the base's own
            // count is subtracted. For example, if it returns x/Ha/Panel1, then jobDirLevels = 3 −
            // 1 = 2.
            val jobDirLevels = PixInsightScriptWriter.resolveJobDirectory(
                calibratedDir = stand_in, filter = job.filter,
                panelSuffix = job.panel,
            ).nameCount - stand_in.nameCount
            // TreePath text is split on '/'. For example, "Proj/Calibrated/Ha" with jobDirLevels 1
            // gives the candidate "Proj/Calibrated".
            val destinationLevels = job.destinationDir.rel.split('/')
            // Using <= rather than < keeps at least one segment, so a batch can never name the
            // tree root itself as its Calibrated folder.
            if (destinationLevels.size <= jobDirLevels) fail(
                "Batch ${position + 1}'s destination " +
                    "${job.destinationDir} is too shallow for its filter " +
                    "and panel folders."
            )
            val truncated = TreePath(
                destinationLevels.dropLast(jobDirLevels).joinToString("/")
            )
            val root_of_job = resolvePath(root, truncated)
            val writes_to = LocalJobExecutor.jobDirFor(root_of_job, rebuiltJobs[position])
            // The destination is accepted only if the writer, starting from the candidate folder,
            // lands exactly on it. This is a round trip through the same resolution rules.
            if (writes_to != resolvePath(root, job.destinationDir)) fail(
                "Batch ${position + 1}'s destination " +
                    "${job.destinationDir} is not where this server's " +
                    "calibration writes its frames ($writes_to)."
            )
            roots.add(truncated)
        }
        // Candidates are compared as TreePath values. Every batch must yield the same one.
        val distinctRoots = roots.distinct()
        if (distinctRoots.size != 1) fail(
            "The job's destinations are not under one Calibrated folder: " +
                distinctRoots.joinToString() + "."
        )
        // single() cannot throw here: the size check above has just passed.
        return resolvePath(root, distinctRoots.single())
    }

    /** One absolute path from an in-tree path under this root; a path
     *  that cannot be expressed on this server is a refusal. */
    private fun resolvePath(root: ProjectRoot, text: TreePath): Path =
        runCatching { root.resolvePath(text.rel) }.getOrNull() ?: fail(
            "The job names $text, which cannot be " +
                "expressed as a path on this server."
        )

    /** Null = openable; otherwise why the file cannot be read. */
    private fun checkReadable(path: Path): String? {
        // The checks run in order: existence, then regular file, then a real open. Each failure
        // gets its own wording.
        if (!Files.exists(path)) return "it does not exist here"
        if (!Files.isRegularFile(path)) return "it is not a file"
        // Reading one byte proves the file opens. read() returns −1 on an empty file without
        // throwing, so an empty file counts as readable.
        return runCatching { Files.newInputStream(path).use { it.read() } }.exceptionOrNull()
            ?.let { failure ->
                "it could not be opened (${failure.message ?: failure::class.simpleName})"
            }
    }

    /** Null = writable. The nearest existing ancestor is what a deeper
     *  mkdir needs, so that folder is probed, once per folder. */
    private fun checkWritable(path: Path, cache: MutableMap<Path, String?>): String? {
        // This walks up to the nearest folder that exists. For example, if /data/Proj exists but
        // Proj/Calibrated/Ha does not, /data/Proj is the folder probed.
        var ancestor: Path? = path
        while (ancestor != null && !Files.exists(ancestor)) {
            ancestor = ancestor.parent
        }
        // The walk ends at null only when no ancestor of the path exists at all.
        val anchor = ancestor ?: return "none of its parent folders exists here"
        if (!Files.isDirectory(anchor)) return "$anchor is a file, not a folder"
        // The cache is keyed by the anchor, not by the requested path, so missing sibling folders
        // under one existing folder share an entry.
        return cache.getOrPut(anchor) { WriteProbe.probeWritable(anchor) }
    }
}
