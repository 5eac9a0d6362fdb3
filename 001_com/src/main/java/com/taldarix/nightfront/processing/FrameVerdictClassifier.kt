/*
 * Turns a stacking group's planned frames, the recorded stage results and the PiStackContext maps
 * into per-frame FrameVerdict records. classifyFrames checks each frame against the stages in
 * pipeline order (measure, select, register, normalize when af is set, integrate), and the first
 * condition that explains the frame decides its status, stage and reason. missingFileVerdicts and
 * unknownFrameVerdicts build verdicts for frames that never reached that walk, looking up each
 * frame's filter the same way. All of them go through the shared private verdict builder, except
 * the rejection branch and the two list helpers, which construct FrameVerdict directly.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Derives [FrameVerdict] records by walking the plan tree ([group]'s frame
 * lists) against the completed [stages].
 *
 * The walk is planned-frames-first: every planned path gets exactly one
 * verdict, so a frame can never be silently omitted. [PiStackContext] maps
 * are read-only inputs here.
 */
object FrameVerdictClassifier {

    /**
     * The when branches are ordered: a stage that is absent or failed marks every frame reaching
     * it UNKNOWN, while a per-frame gap after a successful stage marks that frame FAILED, so
     * reordering branches changes which cause gets reported.
     */
    fun classifyFrames(
        group: StackingPipeline.StackingGroup,
        context: PiStackContext,
        stages: List<StageResult>,
    ): List<FrameVerdict> {
        val group1 = group.label
        // Inverts framesByFilter; a path listed under two filters keeps the last one put, and a
        // planned frame listed under none maps to null and takes the first branch below.
        val filterFor = buildMap<Path, String> {
            group.framesByFilter.forEach { (filter, paths) -> paths.forEach { put(it, filter) } }
        }
        // lastOrNull means that if a stage was recorded more than once, only its latest result
        // counts.
        val measure = stages.lastOrNull { it.stageId == StageKind.MEASURE.id }
        val select = stages.lastOrNull { it.stageId == StageKind.SELECT_FRAMES.id }
        val register = stages.lastOrNull { it.stageId == StageKind.REGISTER.id }
        // af gates both the normalize branches and the stricter usable-frame count below.
        val af = group.settings.astrometricFile
        // AF byproducts are keyed by registered paths, not input paths, so the
        // intact/broken decision per filter is computed once up front.
        val productPaths = context.normalizationData.keys
        // A filter qualifies if at least one of its inputs has a registered path with
        // normalization data; with inputs a and b under Ha and only a's registered path present,
        // Ha qualifies and b fails individually at the second normalize branch.
        val filtersWithProducts = group.framesByFilter
            .filterValues { paths ->
                paths.any { input -> context.registeredByInput[input] in productPaths }
            }.keys
        // Count suffix: frames that reached the stacker, per filter.
        val usablePerFilter = group.framesByFilter.mapValues { (filter, frames) ->
            frames.count { input ->
                input !in context.rejectedByCriteria &&
                    context.registeredByInput[input]?.let { registered ->
                        !af || filter !in filtersWithProducts || registered in productPaths
                    } == true
            }
        }
        // Output order follows group.frames, not the filter grouping.
        return group.frames.map { path: Path ->
            val filter = filterFor[path]
            // Measurement is passed through on every branch, including those where the measure
            // stage did not run, in which case it is simply null.
            val measurement = context.measurements[path]
            val exposure = group.exposureSec[path]
            when {
                // A frame without a stackable filter is a run-level condition,
                // not a per-frame one, so no stage records it.
                filter == null -> verdict(
                    path, group1, null, measurement, exposure, VerdictStatus.UNKNOWN, null,
                    "this frame's filter was not stackable in this run, so no integration used it",
                )
                // Measure
                measure == null -> verdict(path, group1, filter, measurement, exposure, VerdictStatus.UNKNOWN, StageKind.MEASURE, "the measurement stage did not run")
                // The stage's own error text is preferred over the generic reason.
                !measure.ok -> verdict(path, group1, filter, measurement, exposure, VerdictStatus.UNKNOWN, StageKind.MEASURE, measure.error ?: "the measurement stage failed, so no frame was measured")
                // Reached only after measure succeeded, so a missing entry is blamed on this frame
                // rather than the stage.
                path !in context.measurements -> verdict(path, group1, filter, measurement, exposure, VerdictStatus.FAILED, StageKind.MEASURE, "SubframeSelector returned no measurement for this frame — it could not be read")
                // Select
                path in context.rejectedByCriteria -> FrameVerdict(
                    path = path.toString(), group = group1, filter = filter, status = VerdictStatus.REJECTED.id,
                    stage = StageKind.SELECT_FRAMES.id, reason = "rejected by the frame-selection criteria",
                    rejectedValue = context.rejectedByCriteria.getValue(path),
                    measurement = measurement, exposureSec = exposure,
                )
                // The criteria rejection is checked before select's status, so a frame listed in
                // rejectedByCriteria reports REJECTED even when no select result is recorded.
                select == null -> verdict(path, group1, filter, measurement, exposure, VerdictStatus.UNKNOWN, StageKind.SELECT_FRAMES, "the frame-selection stage did not run")
                !select.ok -> verdict(path, group1, filter, measurement, exposure, VerdictStatus.UNKNOWN, StageKind.SELECT_FRAMES, select.error ?: "the frame-selection stage failed, so no reference was chosen")
                // Register
                register == null -> verdict(path, group1, filter, measurement, exposure, VerdictStatus.UNKNOWN, StageKind.REGISTER, "the registration stage did not run")
                !register.ok -> verdict(path, group1, filter, measurement, exposure, VerdictStatus.UNKNOWN, StageKind.REGISTER, register.error ?: "the registration stage failed, so no frame was registered")
                // A successful registration stage with no output for this input is a per-frame
                // failure.
                context.registeredByInput[path] == null -> verdict(path, group1, filter, measurement, exposure, VerdictStatus.FAILED, StageKind.REGISTER, "StarAlignment produced no registered output for this frame")
                // Normalize (AF only)
                af && filter !in filtersWithProducts -> verdict(path, group1, filter, measurement, exposure, VerdictStatus.UNKNOWN, StageKind.NORMALIZE, "local normalization produced nothing for $filter, so no frame of it was normalized")
                // Filter-wide absence is UNKNOWN on the previous branch; here other frames of the
                // filter were normalized, so this frame's absence is FAILED.
                af && context.registeredByInput[path] !in productPaths -> verdict(path, group1, filter, measurement, exposure, VerdictStatus.FAILED, StageKind.NORMALIZE, "LocalNormalization produced no .xnml sidecar for this frame")
                // Integrate
                context.masters[filter] == null -> verdict(path, group1, filter, measurement, exposure, VerdictStatus.UNKNOWN, StageKind.INTEGRATE, "no master was produced for $filter")
                else -> {
                    // When PixInsight reports no count for the filter, the frame falls through to
                    // plain INTEGRATED.
                    val accepted = context.integratedFrameCounts[filter]
                    // fed counts frames that were not rejected and have a registered output, and
                    // under af with a qualifying filter also a normalization entry.
                    val fed = usablePerFilter[filter] ?: 0
                    // With fed 10 and accepted 8, every frame of the filter gets
                    // INTEGRATED_UNCONFIRMED naming 2 rejected, because the count cannot identify
                    // which ones; accepted equal to or above fed counts as a clean integration.
                    if (accepted != null && accepted < fed) {
                        verdict(
                            path, group1, filter, measurement, exposure,
                            VerdictStatus.INTEGRATED_UNCONFIRMED, StageKind.INTEGRATE,
                            "$accepted of $fed frames of $filter were integrated; PixInsight reports only the count and does not say which ${fed - accepted} it rejected on read",
                        )
                    } else {
                        // A clean integration carries neither a stage nor a reason.
                        verdict(path, group1, filter, measurement, exposure, VerdictStatus.INTEGRATED, null, null)
                    }
                }
            }
        }
    }

    /** Verdicts for planned files that were gone when the stack ran. */
    fun missingFileVerdicts(
        group: String,
        paths: List<Path>,
        framesByFilter: Map<String, List<Path>>,
        exposureSec: Map<Path, Double> = emptyMap(),
    ): List<FrameVerdict> {
        // Same inverse lookup as in classifyFrames; paths not listed under any filter get a null
        // filter.
        val filterFor = buildMap<Path, String> {
            framesByFilter.forEach { (filter, framePaths) -> framePaths.forEach { put(it, filter) } }
        }
        // Each missing file is a FAILED verdict attributed to the measure stage, with no
        // measurement attached.
        return paths.map { path ->
            FrameVerdict(
                path = path.toString(), group = group, filter = filterFor[path],
                status = VerdictStatus.FAILED.id, stage = StageKind.MEASURE.id,
                reason = "the file was gone when the stack ran",
                exposureSec = exposureSec[path],
            )
        }
    }

    /**
     * Verdicts for frames whose outcome was not established: filter and name
     * are known, but no stage is attributed.
     */
    fun unknownFrameVerdicts(
        group: String,
        paths: List<Path>,
        framesByFilter: Map<String, List<Path>>,
        reason: String,
        exposureSec: Map<Path, Double>,
    ): List<FrameVerdict> {
        val filterFor = buildMap<Path, String> {
            framesByFilter.forEach { (filter, framePaths) -> framePaths.forEach { put(it, filter) } }
        }
        // stage stays null and the caller's reason is shared by every path in the list.
        return paths.map { path ->
            FrameVerdict(
                path = path.toString(), group = group, filter = filterFor[path],
                status = VerdictStatus.UNKNOWN.id, stage = null,
                reason = reason, exposureSec = exposureSec[path],
            )
        }
    }

    /**
     * Converts status and stage enums to their ids; the rejection branch bypasses this because it
     * also needs rejectedValue.
     */
    private fun verdict(
        path: Path,
        group: String,
        filter: String?,
        measurement: FrameMeasurement?,
        exposureSec: Double?,
        status: VerdictStatus,
        stage: StageKind?,
        reason: String?,
    ) = FrameVerdict(
        path = path.toString(), group = group, filter = filter, status = status.id,
        stage = stage?.id, reason = reason, measurement = measurement,
        exposureSec = exposureSec,
    )
}
