package com.taldarix.nightfront.remote

import com.taldarix.nightfront.processing.CalibrationJob
import com.taldarix.nightfront.processing.CalibrationRun
import com.taldarix.nightfront.processing.CalibrationTool
import com.taldarix.nightfront.processing.FrameHeader
import com.taldarix.nightfront.processing.PixInsightScriptWriter
import com.taldarix.nightfront.processing.StackRunRequest
import java.nio.file.Path
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * A job sent to the remote server: calibration ([Calibrate]), master building
 * ([BuildMasters]) or stacking ([Stack]).
 *
 * Frames are listed once in [frames]; the job refers to them by index.
 */
@Serializable
sealed interface RemoteJob {

    /** Frames the job's indexes point into, in index order. */
    val frames: List<WireFrame>

    /** Calibration for one target. */
    @Serializable
    @SerialName("calibrate")
    data class Calibrate(
        val schema: String,
        /** `CalibrationTool.id` of the tool that runs the job. */
        val engine: String,
        override val frames: List<WireFrame>,
        val jobs: List<WireCalibrationJob>,
        val cosmetic: WireCalibrationCosmetic,
        val integerResample: Int = 1,
    ) : RemoteJob {
        companion object {
            /** Builds the wire payload, resolving every path against [root]. */
            fun createDeferred(
                run: CalibrationRun,
                tool: CalibrationTool,
                root: ProjectRoot,
                defectMapSha256: String?,
                dateObsOf: (Path) -> String? = { null },
                destinationOf: (CalibrationJob) -> Path,
            ): Outcome<Calibrate> = captureResult {
                // Indexes handed out by this builder are only meaningful against the frames list
                // that the same builder produces.
                val pathIndex = FrameBuilder(root, dateObsOf)
                // The jobs are built first so that every frame they index is known to the builder.
                val jobs = run.jobs.map { job ->
                    WireCalibrationJob(
                        lightIndices = job.lights.map(pathIndex::indexOf),
                        masterBias = job.masterBias?.let { root.requireValueAt(it) },
                        masterDark = job.masterDark?.let { root.requireValueAt(it) },
                        masterFlat = job.masterFlat?.let { root.requireValueAt(it) },
                        filter = job.filter,
                        bayerPattern = job.bayerPattern,
                        debayer = job.debayer,
                        panel = job.panel,
                        binning = job.binning,
                        destinationDir = root.requireValueAt(destinationOf(job)),
                    )
                }
                // toFrames is called only after every indexOf above, so no indexed frame is
                // missing from the list. The schema must stay "1" to pass schemaMismatch.
                Calibrate(
                    schema = "1",
                    engine = tool.id,
                    frames = pathIndex.toFrames(),
                    jobs = jobs,
                    cosmetic = WireCalibrationCosmetic.create(run.cosmetic, root, defectMapSha256),
                    integerResample = run.integerResample,
                )
            }
        }
    }

    /** The master-building step: one job per master, in the run's order. */
    @Serializable
    @SerialName("masters")
    data class BuildMasters(
        val schema: String,
        /** `CalibrationTool.id` of the tool that runs the job. */
        val engine: String,
        override val frames: List<WireFrame>,
        val groups: List<WireMasterBuildJob>,
        val flatIntegration: WireFlatIntegrationSettings,
    ) : RemoteJob {
        companion object {
            /** Builds the wire payload, resolving every path against [root]. */
            fun createDeferred(
                run: PixInsightScriptWriter.MastersRun,
                tool: CalibrationTool,
                root: ProjectRoot,
                dateObsOf: (Path) -> String? = { null },
                outputOf: (PixInsightScriptWriter.MasterBuildJob) -> Path,
            ): Outcome<BuildMasters> = captureResult {
                // The kind fields carry enum constant names, so renaming a constant changes the
                // value on the wire.
                val pathIndex = FrameBuilder(root, dateObsOf)
                // The groups are built first so that every frame they index is known to the builder.
                val groups = run.groups.map { job ->
                    WireMasterBuildJob(
                        kind = job.kind.name,
                        frameIndices = job.frames.map(pathIndex::indexOf),
                        output = root.requireValueAt(outputOf(job)),
                        calibrateWith = job.calibrateWith?.let { root.requireValueAt(it) },
                        calibrateWithKind = job.flatDarkKind?.name,
                        keywords = job.keywords.map(WireMasterKeyword::fromEntry),
                    )
                }
                // The schema must stay "1" to pass schemaMismatch.
                BuildMasters(
                    schema = "1",
                    engine = tool.id,
                    frames = pathIndex.toFrames(),
                    groups = groups,
                    flatIntegration = WireFlatIntegrationSettings.fromFlatIntegrationSettings(run.perGroupFlatIntegration),
                )
            }
        }
    }

    /** Per-target stacking. */
    @Serializable
    @SerialName("stack")
    data class Stack(
        /** 1 — the [RemoteJob] schema revision. */
        val schema: String,
        /** Id of the engine that runs the job. */
        val engine: String,
        override val frames: List<WireFrame>,
        /** Per-frame metadata, in the order of [frames]. */
        val headers: List<WireFrameHeader>,
        val groups: List<WireStackGroup>,
        val settings: WireStackingSettings,
    ) : RemoteJob {
        companion object {
            /** Builds the wire payload, resolving every path against [root]. */
            fun createDeferred(
                run: StackRunRequest,
                root: ProjectRoot,
            ): Outcome<Stack> = captureResult {
                // Each frame once, keyed by its path, in first-seen order.
                val header = LinkedHashMap<Path, FrameHeader>()
                // Every group's plan frames are collected before any block is built.
                // index.getValue below throws for a block frame whose path is not among these.
                for (group in run.groups) for (frame in group.planned.group.allFrames) {
                    // The first header seen for a path wins. A later entry with the same path is
                    // dropped even if its metadata differs.
                    header.putIfAbsent(frame.path, frame)
                }
                // Positions follow the LinkedHashMap's insertion order, so an index here is the
                // same position in both frames and headers below. For example, groups holding
                // frames a,b and b,c give a=0, b=1, c=2.
                val index = header.keys.withIndex().associate { (i, m) -> m to i }
                // The per-block maps are keyed by block.fromIndex. A block with no entry gets null
                // for unstackableReason, form and originalsCfa.
                val groups = run.groups.map { group ->
                    WireStackGroup(
                        label = group.label,
                        targetKey = group.planned.group.key.target,
                        binningKey = group.planned.group.key.binning,
                        destination = root.requireValueAt(group.masterFolder),
                        pixelSource = group.pixelSource.id,
                        blocks = group.planned.group.filterBlocks.map { block ->
                            WireFilterBlock(
                                filter = block.filter,
                                frameIndices = block.frames.map { index.getValue(it.path) },
                                fromIndex = block.fromIndex,
                                toIndex = block.toIndex,
                                unstackableReason = group.planned.unstackableFilters[block.fromIndex],
                                form = group.wantedFormByBlock[block.fromIndex]?.id,
                                originalsCfa = group.originalsCfaByBlock[block.fromIndex],
                            )
                        },
                    )
                }
                // frames and headers both come from header.values, so headers[i] describes
                // frames[i]. A schema other than "1" is reported by schemaMismatch on the
                // receiving side.
                Stack(
                    schema = "1",
                    engine = run.engine.id,
                    frames = header.values.map { m -> WireFrame(root.requireValueAt(m.path), m.dateObs?.toString()) },
                    headers = header.values.map(WireFrameHeader::fromMetadata),
                    groups = groups,
                    settings = WireStackingSettings.fromStackingSettings(run.settings),
                )
            }
        }
    }

    companion object {
        /** Descriptor of the variant with the given serial name, or null for an unknown one. */
        val descriptorForKind: (SerialDescriptor, String) -> SerialDescriptor? = { _, kind ->
            when (kind) {
                "calibrate" -> Calibrate.serializer().descriptor
                "stack" -> Stack.serializer().descriptor
                "masters" -> BuildMasters.serializer().descriptor
                else -> null
            }
        }

        /**
         * A message when the job's string `schema` is not "1"; null when it matches
         * or carries no string schema.
         */
        fun schemaMismatch(json: JsonObject): String? =
            (json["schema"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { schema ->
                if (schema == "1") {
                    // A match, a missing schema and a non-string schema all give null. A numeric 1
                    // is therefore not reported; only a string other than "1" is.
                    null
                } else {
                    "This job is schema version $schema; this server only understands version 1 \u2014 client and server may be different versions of NightFront."
                }
            }
    }
}
