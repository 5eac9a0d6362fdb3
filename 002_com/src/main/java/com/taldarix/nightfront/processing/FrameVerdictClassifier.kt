/*
 * Turns the results of one stacking run into a verdict per frame: integrated, rejected, failed or
 * unknown, plus the stage where the frame left the pipeline. classifyFrames reads the stage
 * results and the shared PiStackContext in pipeline order (measure, select, demosaic, register,
 * normalize, integrate), and the first check a frame matches decides its verdict. failedVerdicts
 * and unknownVerdicts build verdicts in bulk without looking at stage results, for missing files
 * or for a reason shared by every frame. All three methods find each path's filter by inverting
 * framesByFilter.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Stateless, so every call depends only on its arguments.
 */
internal object FrameVerdictClassifier {

    /**
     * One verdict per frame in [batch], built from how far the [stages] got and
     * what [context] recorded.
     *
     * The checks run in pipeline order and the first one matched decides.
     */
    fun classifyFrames(
        batch: StackBatch,
        context: PiStackContext,
        stages: List<StageResult>,
    ): List<FrameVerdict> {
        val group = batch.label
        // Inverts filter-to-frames into frame-to-filter; if one path were listed under two
        // filters, the filter iterated last would win.
        val filterOf = buildMap {
            for ((filter, paths) in batch.framesByFilter) for (path in paths) put(path, filter)
        }
        // lastOrNull takes the latest result when a stage appears more than once. A null here
        // means the stage never ran, which the branches below keep apart from a stage that ran and
        // failed.
        val measureResult = stages.lastOrNull { it.stage == PipelineStage.MEASURE.id }
        val selectResult = stages.lastOrNull { it.stage == PipelineStage.SELECT_FRAMES.id }
        val debayerResult = stages.lastOrNull { it.stage == PipelineStage.DEBAYER.id }
        val registerResult = stages.lastOrNull { it.stage == PipelineStage.REGISTER.id }
        val normalizing = batch.settings.localNormalization
        // These keys are registered output files, not input frames, so each lookup below first
        // maps the input through registeredByInput.
        val normalizedRegisteredFiles = context.normalizationData.keys
        // Filters at least one of whose registered frames got normalization data.
        val filtersWithNormalizationData = batch.framesByFilter.filterValues { paths ->
            paths.any { context.registeredByInput[it] in normalizedRegisteredFiles }
        }.keys
        // Frames expected to reach integration, per filter: not rejected,
        // registered, and normalized wherever normalization ran for the filter.
        val integratedFrameCounts = batch.framesByFilter.mapValues { (filter, paths) ->
            paths.count { path ->
                path !in context.rejectedByCriteria &&
                    context.registeredByInput[path]?.let { registered ->
                        !normalizing ||
                            filter !in filtersWithNormalizationData || registered in normalizedRegisteredFiles
                    } == true
            }
        }

        // Yields exactly one verdict per entry of batch.frames, in the same order.
        return batch.frames.map { path ->
            val filter = filterOf[path]
            val measurement = context.measurements[path]
            val exposure = batch.exposureSec[path]

            // Captures this frame's path, filter, measurement and exposure so each branch only
            // supplies outcome, stage and reason. The rejection branch builds FrameVerdict
            // directly because it also sets criterion.
            fun verdict(
                outcome: ProcessingOutcome,
                leftAt: PipelineStage?,
                reason: String?,
            ) = FrameVerdict(
                path = path.toString(),
                group = group,
                filter = filter,
                outcome = outcome.id,
                leftAt = leftAt?.id,
                reason = reason,
                measurement = measurement,
                exposureSec = exposure,
            )

            // Order matters: an earlier stage's failure explains everything after it, so a frame
            // is only blamed at a later stage once every earlier stage has passed.
            when {
                // No filter group holds this frame, so no integration used it.
                filter == null -> verdict(
                    ProcessingOutcome.UNKNOWN, null,
                    "this frame's filter was not stackable in this run, so no integration used it",
                )
                measureResult == null -> verdict(
                    ProcessingOutcome.UNKNOWN, PipelineStage.MEASURE, "the measurement stage did not run",
                )
                // Reached only when measureResult is non-null, so ok is read through a smart cast;
                // the stage's own error text is preferred.
                !measureResult.ok -> verdict(
                    ProcessingOutcome.UNKNOWN, PipelineStage.MEASURE,
                    measureResult.error ?: "the measurement stage failed, so no frame was measured",
                )
                // Only reached when measurement succeeded as a whole, so a missing entry singles
                // out this frame.
                path !in context.measurements -> verdict(
                    ProcessingOutcome.FAILED, PipelineStage.MEASURE,
                    "SubframeSelector returned no measurement for this frame — it could not be read",
                )
                // Checked before the select stage's status, so a rejected frame is reported as
                // rejected even if that stage's result is missing or failed. getValue cannot throw
                // because membership was just tested.
                path in context.rejectedByCriteria -> FrameVerdict(
                    path = path.toString(), group = group,
                    filter = filter,
                    outcome = ProcessingOutcome.REJECTED.id,
                    leftAt = PipelineStage.SELECT_FRAMES.id,
                    reason = "rejected by the frame-selection criteria",
                    criterion = context.rejectedByCriteria.getValue(path),
                    measurement = measurement,
                    exposureSec = exposure,
                )
                selectResult == null -> verdict(
                    ProcessingOutcome.UNKNOWN, PipelineStage.SELECT_FRAMES,
                    "the frame-selection stage did not run",
                )
                !selectResult.ok -> verdict(
                    ProcessingOutcome.UNKNOWN, PipelineStage.SELECT_FRAMES,
                    selectResult.error ?: "the frame-selection stage failed, so no reference was chosen",
                )
                // The demosaic checks apply only when the batch is demosaiced; otherwise the frame
                // moves straight on to registration.
                batch.demosaic && debayerResult == null -> verdict(
                    ProcessingOutcome.UNKNOWN, PipelineStage.DEBAYER,
                    "the demosaic stage did not run",
                )
                // The non-null assertion holds because the branch above already matched whenever
                // demosaic was on and debayerResult was null.
                batch.demosaic && !debayerResult!!.ok -> verdict(
                    ProcessingOutcome.UNKNOWN, PipelineStage.DEBAYER,
                    debayerResult.error ?: "the demosaic stage failed, so no frame was demosaiced",
                )
                batch.demosaic && path !in context.debayeredByInput -> verdict(
                    ProcessingOutcome.FAILED, PipelineStage.DEBAYER,
                    "Debayer produced no demosaiced copy of this frame",
                )
                registerResult == null -> verdict(
                    ProcessingOutcome.UNKNOWN, PipelineStage.REGISTER, "the registration stage did not run",
                )
                // When registration failed as a whole, a per-frame reason is preferred over the
                // stage's general error, which is preferred over the fixed text.
                !registerResult.ok -> verdict(
                    ProcessingOutcome.UNKNOWN, PipelineStage.REGISTER,
                    context.registrationReasons[path] ?: registerResult.error
                        ?: "the registration stage failed, so no frame was registered",
                )
                (context.registeredByInput[path] == null) -> verdict(
                    ProcessingOutcome.FAILED, PipelineStage.REGISTER,
                    context.registrationReasons[path] ?: "StarAlignment produced no registered output for this frame",
                )
                // No frame of this filter got normalization data, so this is
                // not a failure of this frame in particular.
                normalizing && filter !in filtersWithNormalizationData -> verdict(
                    ProcessingOutcome.UNKNOWN, PipelineStage.NORMALIZE,
                    "local normalization produced nothing for $filter, so no frame of it was normalized",
                )
                // The normalization pass for this filter failed as a whole, so
                // this frame is not blamed for its missing data.
                normalizing && context.registeredByInput[path] !in normalizedRegisteredFiles &&
                    filter in context.normalizationErrors -> verdict(
                    ProcessingOutcome.UNKNOWN, PipelineStage.NORMALIZE,
                    "LocalNormalization produced no .xnml sidecar for this frame, and the pass for " +
                        "$filter failed as a whole (${context.normalizationErrors.getValue(filter)}), " +
                        "so it cannot be said this frame was at fault",
                )
                // Normalization ran for this filter but left this frame without data.
                normalizing && context.registeredByInput[path] !in normalizedRegisteredFiles -> verdict(
                    ProcessingOutcome.FAILED, PipelineStage.NORMALIZE,
                    "LocalNormalization produced no .xnml sidecar for this frame",
                )
                // No master was produced for this filter.
                context.masters[filter] == null -> {
                    // A recorded skip reason for the filter explains the missing master better
                    // than the generic text.
                    val skip = context.integrationSkips[filter]
                    verdict(
                        ProcessingOutcome.UNKNOWN,
                        PipelineStage.INTEGRATE,
                        if (skip != null) "no master was produced: $skip"
                        else "no master was produced for $filter",
                    )
                }
                else -> {
                    // Fewer frames reported as integrated than were expected to
                    // reach integration: which ones were dropped is not known.
                    val integrated = context.integratedFrameCounts[filter]
                    // Example: a filter with 10 frames, 2 rejected, 1 never registered, and
                    // normalization on with data for the filter but missing for 1 registered frame
                    // gives consumed = 6. If the context reports 5 integrated, every surviving
                    // frame of that filter gets INTEGRATED_UNCONFIRMED.
                    val consumed = integratedFrameCounts[filter] ?: 0
                    // When no count was reported, or the count covers every expected frame, the
                    // frame is taken as integrated.
                    if (integrated != null && integrated < consumed) {
                        verdict(
                            ProcessingOutcome.INTEGRATED_UNCONFIRMED, PipelineStage.INTEGRATE,
                            "$integrated of $consumed frames of $filter were integrated; PixInsight " +
                                "reports only the count and does not say which ${consumed - integrated} it rejected on read",
                        )
                    } else {
                        // A fully integrated frame carries neither a leaving stage nor a reason.
                        verdict(ProcessingOutcome.INTEGRATED, null, null)
                    }
                }
            }
        }
    }

    /**
     * Verdicts for frames whose file was gone when the stack ran.
     */
    fun failedVerdicts(
        group: String,
        paths: List<Path>,
        framesByFilter: Map<String, List<Path>>,
        exposureSec: Map<Path, Double> = emptyMap(),
    ): List<FrameVerdict> {
        val filterOf = buildMap {
            for ((filter, frames) in framesByFilter) for (path in frames) put(path, filter)
        }
        // These frames carry MEASURE as their leaving stage and no measurement, since the missing
        // file was never measured; the filter stays null for paths absent from framesByFilter.
        return paths.map { path ->
            FrameVerdict(
                path = path.toString(),
                group = group,
                filter = filterOf[path],
                outcome = ProcessingOutcome.FAILED.id,
                leftAt = PipelineStage.MEASURE.id,
                reason = "the file was gone when the stack ran",
                exposureSec = exposureSec[path],
            )
        }
    }

    /**
     * Verdicts of unknown outcome for all [paths], each giving the same [reason].
     */
    fun unknownVerdicts(
        group: String,
        paths: List<Path>,
        framesByFilter: Map<String, List<Path>>,
        reason: String,
        exposureSec: Map<Path, Double>,
    ): List<FrameVerdict> {
        // Same path-to-filter inversion as in the other two methods.
        val filterOf = buildMap {
            for ((filter, frames) in framesByFilter) for (path in frames) put(path, filter)
        }
        // leftAt stays null because no single stage is blamed; exposure is null for any path
        // missing from exposureSec.
        return paths.map { path ->
            FrameVerdict(
                path = path.toString(),
                group = group,
                filter = filterOf[path],
                outcome = ProcessingOutcome.UNKNOWN.id,
                leftAt = null,
                reason = reason,
                exposureSec = exposureSec[path],
            )
        }
    }
}
