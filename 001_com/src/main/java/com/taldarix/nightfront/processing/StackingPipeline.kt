/*
 * Drives one group of frames through a planned list of steps, passing along an immutable
 * PiStackContext that each successful stage replaces with a copy holding its products:
 * measurements, registered paths, normalization data, masters, rejection maps and crops. Every
 * step goes through the same sequence. It is validated against the current context, then either
 * handled in-process as frame selection or turned into a script by a per-stage builder, run by the
 * caller's ScriptRunner, decoded from JSON and folded back by a per-stage apply function. Each
 * step adds exactly one StageResult, reported through onStage as soon as it exists. A failed or
 * unreadable stage returns the context it was given, so later steps are judged against the last
 * good state.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Runs the planned PixInsight stages for one group, in order. Each stage's script goes to the
 * [ScriptRunner], its result is read back, and the [PiStackContext] it produced feeds the next
 * stage's script. Frame selection runs in-process, without a script.
 *
 * Besides the stage and master results, the outcome carries a per-frame verdict for every frame,
 * derived in [FrameVerdictClassifier] from the group, the final context and the stage results.
 *
 * Validation is the safety gate: a stage whose inputs don't yet exist is reported as *not attempted*
 * instead of being run, so an upstream failure reads as such rather than as a chain of secondary
 * errors.
 */
internal object StackingPipeline {

    /**
     * Supplied by the caller. It receives the step and whatever buildScript rendered for it, and
     * returns the raw result text. A null return is recorded as a failed stage and leaves the
     * context unchanged.
     */
    fun interface ScriptRunner {
        fun execute(step: PiStackStep, scriptPath: String): String?
    }

    /**
     * Fixed for the whole run. Unlike the context, it never changes between stages, so frames and
     * framesByFilter here keep the full planned set even after frame selection drops some frames
     * from the working context.
     */
    data class Group(
        val label: String,
        val frames: List<Path>,
        /** Binning per frame — null where none is known. */
        val binning: Map<Path, Int?>,
        /** Exposure time per frame in seconds. */
        val exposureSec: Map<Path, Double>,
        val framesByFilter: Map<String, List<Path>>,
        /** The frame counts the capture plan declared, per filter. */
        val declaredByFilter: Map<String, Int>,
        /** Per filter, handed to each master as its declared-from index. */
        val declaredFromIndexByFilter: Map<String, Int>,
        val settings: StackingSettings,
        val pixelSource: ImageSet,
        val stagingDir: Path,
        val masterPathFor: (filter: String) -> Path,
    ) {
        /** A file in the staging directory named after the filter's master, with [suffix] appended. */
        fun stagingPath(filter: String, suffix: String): Path {
            // For a master named M_Ha.xisf and suffix crop, base is M_Ha and the result is
            // stagingDir/M_Ha_crop.xisf. A name with no dot keeps the whole name as base.
            val base = masterPathFor(filter).fileName.toString().substringBeforeLast('.')
            return stagingDir.resolve("${base}_$suffix.xisf")
        }
    }

    /**
     * The complete result of one group's run, returned once after every step has been handled.
     */
    data class Outcome(
        val stages: List<StageResult>,
        val masters: List<MasterResult>,
        val ledger: List<FrameVerdict>,
        /** The frame-selection note: rejections, the criteria used and the chosen reference. */
        val referenceNote: String?,
        /** The working context as it stood after the last stage that ran. */
        val context: PiStackContext,
    )

    /**
     * Steps run strictly in list order, and each sees the context left by the one before. A failed
     * stage never stops the loop, so later steps are still validated against whatever context
     * survives.
     */
    fun runStages(
        steps: List<PiStackStep>,
        group: Group,
        normalEngine: String,
        debugEngine: String,
        onStage: (StageResult) -> Unit,
        frameSelector: FrameSelector?,
        scriptRunner: ScriptRunner,
    ): Outcome {
        /**
         * The starting context holds only the planned frames and filter groups; measurements,
         * registrations and masters appear as stages add them.
         */
        var context = PiStackContext(frames = group.frames, framesByFilter = group.framesByFilter)
        val stageResults = mutableListOf<StageResult>()
        val masters = mutableListOf<MasterResult>()
        /**
         * Set from the frame-selection outcome's note. It stays null when no selection step
         * produces a note, and a later note replaces an earlier one.
         */
        var referenceNote: String? = null

        for (step in steps) {
            // Checks the step's inputs against the current context, which may lack what an earlier
            // failed stage should have produced.
            val problems = StageValidator.validate(step, context)
            val filter = step.filter

            if (problems.isNotEmpty()) {
                val result = notAttempted(step, problems)
                stageResults += result
                onStage(result)
                // A master that was never built is still a master the report promises.
                if (step.stage == PiStage.INTEGRATE && filter != null) {
                    // The declared count falls back to 0 when the plan has no figure for this
                    // filter. applyIntegrate falls back to the filter's planned frame count
                    // instead.
                    masters += MasterResult(
                        target = group.label,
                        filter = filter,
                        masterPath = group.masterPathFor(filter).toString(),
                        integrated = false,
                        declared = group.declaredByFilter[filter] ?: 0,
                        note = "not attempted — " + problems.joinToString("; ") { it.describe },
                        declaredFromIndex = group.declaredFromIndexByFilter[filter],
                    )
                }
                continue
            }

            // Frame selection runs in-process against what measurement recorded — no script involved.
            if (step.stage == PiStage.SELECT_FRAMES) {
                // Even a cancelled or failed selection replaces the context. For an all-rejected
                // group, that replacement is an emptied context.
                val outcome = selectFrames(step, group, context, frameSelector)
                context = outcome.context
                stageResults += outcome.stage
                onStage(outcome.stage)
                outcome.note?.let { referenceNote = it }
                continue
            }

            // A null script means the builder found nothing to work with, for example a per-filter
            // step with no filter, or a filter with no registered frames.
            val script = buildScript(step, group, context, normalEngine, debugEngine)
            if (script == null) {
                val reason = "no script could be generated for this stage"
                val result = StageResult(step.stage.id, step.label, false, null, null, null, reason)
                stageResults += result
                onStage(result)
                // Same unbuilt master as the validation branch, but the note is the plain reason
                // without the not-attempted prefix.
                if (step.stage == PiStage.INTEGRATE && filter != null) {
                    masters += MasterResult(
                        target = group.label,
                        filter = filter,
                        masterPath = group.masterPathFor(filter).toString(),
                        integrated = false,
                        declared = group.declaredByFilter[filter] ?: 0,
                        note = reason,
                        declaredFromIndex = group.declaredFromIndexByFilter[filter],
                    )
                }
                continue
            }

            val raw = scriptRunner.execute(step, script)
            // This branch records only the stage result. It adds no MasterResult for any stage,
            // and the context stays as it was.
            if (raw == null) {
                val result = StageResult(
                    step.stage.id, step.label, false, null, null, null,
                    "the script produced no result file — PixInsight exited without running it",
                )
                stageResults += result
                onStage(result)
                continue
            }

            // Decoding and folding are stage-specific. A result that cannot be decoded comes back
            // as the same context with a failed stage.
            val apply = applyResult(step, group, context, raw)
            context = apply.context
            stageResults += apply.stage
            onStage(apply.stage)
            apply.master?.let { masters += it }
            apply.note?.let { referenceNote = it }
        }

        /**
         * Verdicts are classified once, after all steps, from the final context and every stage
         * result.
         */
        return Outcome(
            stageResults,
            masters,
            FrameVerdictClassifier.classifyFrames(group, context, stageResults),
            referenceNote,
            context,
        )
    }

    /** Result of folding one stage's read-back into the working context. */
    private class StageOutcome(
        val context: PiStackContext,
        val stage: StageResult,
        val master: MasterResult? = null,
        val note: String? = null,
    )

    /**
     * Drops the frames that fail the selection criteria, then picks the reference frame from the
     * measured frames that remain.
     */
    private fun selectFrames(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        frameSelector: FrameSelector?,
    ): StageOutcome {
        val selection = group.settings.frameSelectionEnabled
        /**
         * Manual mode only matters when selection is enabled and a selector was supplied;
         * otherwise the configured limits are used unchanged.
         */
        val manual = FrameSelectionMode.fromSetting(group.settings.frameSelectionMode) == FrameSelectionMode.MANUAL

        // The criteria the run uses: straight from settings, or — under manual mode — revised by the
        // observer against every measured frame; cancelling ends the stage.
        var limits = group.settings.frameSelectionLimits
        if (selection && manual && frameSelector != null) {
            // Offers the selector only each filter's measured frames; frames without a measurement
            // are left out of the lists.
            val byFilter = group.framesByFilter.mapValues { (_, paths) ->
                paths.mapNotNull { context.measurements[it] }
            }
            // A cancel returns the untouched context with a failed stage, so the frames and
            // reference stay as measurement left them.
            when (val choice = frameSelector.choose(
                FrameSelectionRequest(group.label, group.pixelSource, byFilter, limits),
            )) {
                is SelectionChoice.Selected -> limits = choice.limits
                SelectionChoice.Cancelled -> return StageOutcome(
                    context, stageResult(step, false, "the run was cancelled at frame selection"),
                )
                null -> Unit // the settings stay as they are
            }
        }

        // Each frame is judged by the criteria for its own filter.
        val rejected = if (selection) {
            // Maps each frame to its filter key. A frame listed under two filters keeps the later
            // filter, since put overwrites.
            val frameCameras = buildMap {
                for ((filter, frames) in group.framesByFilter) for (frame in frames) put(frame, filter)
            }
            // Only measured frames are judged. Unmeasured frames are never rejected, but they also
            // cannot survive below.
            val measured = group.frames.filter { it in context.measurements }
            // Criteria are built per filter from the possibly revised limits. The returned map's
            // keys are the rejected frames.
            FrameRules.match(measured, frameCameras, context.measurements) { filter ->
                CriteriaFactory.create(limits, filter, group.pixelSource)
            }
        } else {
            // With selection disabled nothing is rejected, but a reference frame is still chosen
            // below.
            emptyMap()
        }
        /**
         * Keeps the group's planned order. For example, 10 frames with 8 measured and 2 rejected
         * leave 6 survivors.
         */
        val surviving = group.frames.filter { it in context.measurements && it !in rejected }
        if (surviving.isEmpty()) {
            // Every measured frame failed the criteria: no frames or filter groups remain, only the
            // rejections.
            val emptied = context.copy(
                frames = emptyList(),
                rejectedByCriteria = rejected,
                framesByFilter = emptyMap(),
            )
            // Returned as a failed stage, yet the emptied context is kept, so later stages are
            // validated against no frames at all.
            return StageOutcome(
                emptied,
                stageResult(step, false, "frame selection rejected every measured frame of this group"),
            )
        }

        /**
         * Each survivor becomes a candidate with its known binning and measured metric, either of
         * which may be null.
         */
        val candidates = surviving.map { frame ->
            ReferenceCandidate(
                path = frame.toString(),
                binning = group.binning[frame],
                quality = context.measurements[frame]?.metric,
            )
        }
        /**
         * If the chooser returns nothing, the original context comes back, so the rejections found
         * above are not recorded in it.
         */
        val reference = ReferenceChooser.choose(candidates)
            ?: return StageOutcome(context, stageResult(step, false, "no measured frame could serve as a reference"))

        val survivors = surviving.toSet()
        /**
         * Joins the parts that exist with a middle dot, e.g. "2 frame(s) rejected by the criteria
         * · criteria text · reference text". The criteria text is left out when selection is off.
         */
        val note = listOfNotNull(
            rejected.takeIf { it.isNotEmpty() }?.let { "${it.size} frame(s) rejected by the criteria" },
            if (selection) CriteriaFactory.forFilters(group.framesByFilter.keys, limits, group.pixelSource) else null,
            ReferenceChooser.describe(reference),
        ).joinToString(" · ")

        /**
         * The reference is rebuilt as a Path from the string the candidate carried, so it equals
         * the surviving frame it came from.
         */
        val newContext = context.copy(
            frames = surviving,
            rejectedByCriteria = rejected,
            referenceLight = Path.of(reference.candidate.path),
            // Rejected frames leave the working frame groups too, so later stages only see survivors.
            framesByFilter = context.framesByFilter
                .mapValues { (_, paths) -> paths.filter { it in survivors } }
                .filterValues { it.isNotEmpty() },
        )
        /**
         * The note is carried twice: on the stage result for display, and on the outcome so
         * runStages keeps it as the reference note.
         */
        return StageOutcome(newContext, stageResult(step, true, note = note), note = note)
    }

    /** Renders a step into a script, or null when its inputs are missing. */
    private fun buildScript(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        normalEngine: String,
        debugEngine: String,
    ): String? = when (step.stage) {
        // Measurement covers every planned frame of the group, not just the context's frames.
        PiStage.MEASURE -> MeasurementScripts.render(
            MeasurementRun(group.frames, step.resultPath),
            normalEngine,
            debugEngine,
        )
        // Registration uses the context's frames, which after selection are only the survivors,
        // against the chosen reference frame.
        PiStage.REGISTER -> StackingScripts.render(
            RegistrationRequest(
                frames = context.frames,
                referenceLight = context.referenceLight!!,
                stagingDir = group.stagingDir,
                resultPath = step.resultPath,
                produceDrizzle = group.settings.drizzle,
                settings = group.settings,
            ),
            normalEngine,
            debugEngine,
        )
        PiStage.NORMALIZE_REFERENCE -> buildNormalizeReferenceScript(step, group, context, normalEngine, debugEngine)
        PiStage.NORMALIZE -> buildNormalizeScript(step, group, context, normalEngine, debugEngine)
        PiStage.INTEGRATE -> buildIntegrateScript(step, group, context, normalEngine, debugEngine)
        PiStage.DRIZZLE_INTEGRATE -> buildDrizzleScript(step, group, context, normalEngine, debugEngine)
        PiStage.AUTOCROP -> buildAutocropScript(step, group, context, normalEngine, debugEngine)
        else -> null
    }

    /**
     * Integrates the best registered frames of one filter into a staging image, which the
     * following normalization step for that filter uses as its reference.
     */
    private fun buildNormalizeReferenceScript(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        normalEngine: String,
        debugEngine: String,
    ): String? {
        val filter = step.filter ?: return null
        // The filter's planned frames, used to pick out this filter's entries from the registered
        // map, which is keyed by input path.
        val frames = group.framesByFilter[filter].orEmpty().toSet()
        val registered = context.registeredByInput.filterKeys { it in frames }
        // Registered frames with a measured quality come first, highest quality first; the rest
        // follow. The settings decide how many of them make up the reference.
        val ranked = registered.entries
            .mapNotNull { (input, path) -> context.measurements[input]?.quality?.let { path to it } }
            .sortedByDescending { it.second }
            .map { it.first }
        // Registered frames without a quality value are appended after the ranked ones, in map
        // order.
        val otherRegistered = registered.values.filterNot { it in ranked }
        val ordered = ranked + otherRegistered
        // The count from the settings is capped at what exists. If bestFrameCount returned 20 for
        // 12 ordered frames, only 12 would be taken.
        val count = group.settings.bestFrameCount(ordered.size).coerceAtMost(ordered.size)
        // No registered frames, or a count of zero, means no reference script.
        if (count <= 0) return null
        // The output goes to a fixed staging name per filter, ln_reference_<filter>.xisf, and no
        // rejection map is requested.
        return StackingScripts.render(
            IntegrationRequest(
                filter = filter,
                frames = ordered.take(count).map { IntegrationFrame(it) },
                masterPath = group.stagingDir.resolve("ln_reference_$filter.xisf"),
                resultPath = step.resultPath,
                settings = group.settings,
                rejectionLowPath = null,
            ),
            normalEngine,
            debugEngine,
        )
    }

    private fun buildNormalizeScript(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        normalEngine: String,
        debugEngine: String,
    ): String? {
        // Targets are the registered outputs of the filter's current frames. Frames that never
        // registered have no entry and are skipped.
        val targets = context.framesByFilter[step.filter].orEmpty().mapNotNull { context.registeredByInput[it] }
        // The reference is the one applyNormalizeReference stored for this filter.
        val reference = context.normalizationReferences[step.filter]!!
        return StackingScripts.render(
            NormalizeRequest(targets, reference, group.stagingDir, step.resultPath, group.settings),
            normalEngine,
            debugEngine,
        )
    }

    private fun buildIntegrateScript(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        normalEngine: String,
        debugEngine: String,
    ): String? {
        val filter = step.filter ?: return null
        val frames = group.framesByFilter[filter].orEmpty().toSet()
        // Each registered frame of the filter brings its drizzle data and normalization data where
        // the context has them. Both are looked up by registered path and either may be null.
        val integrationFrames = context.registeredByInput.filterKeys { it in frames }.values.map { frame ->
            IntegrationFrame(frame, context.drizzleData[frame], context.normalizationData[frame])
        }
        // No registered frames for this filter means no integration script.
        if (integrationFrames.isEmpty()) return null
        return StackingScripts.render(
            IntegrationRequest(
                filter = filter,
                frames = integrationFrames,
                masterPath = group.masterPathFor(filter),
                resultPath = step.resultPath,
                settings = group.settings,
                // A low-rejection map is requested only when the settings need one.
                rejectionLowPath = if (StageValidator.needsRejectionMap(group.settings)) {
                    // Staging name rejlow_<filter>.xisf. applyIntegrate later records whatever
                    // rejection path the result actually reports.
                    group.stagingDir.resolve("rejlow_$filter.xisf")
                } else {
                    null
                },
            ),
            normalEngine,
            debugEngine,
        )
    }

    private fun buildDrizzleScript(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        normalEngine: String,
        debugEngine: String,
    ): String? {
        val filter = step.filter ?: return null
        val frames = group.framesByFilter[filter].orEmpty().toSet()
        val registered = context.registeredByInput.filterKeys { it in frames }.values.toList()
        // Drizzle data exists only when drizzle was on during registration, so with it off this
        // builder returns null.
        val drizData = registered.mapNotNull { context.drizzleData[it] }
        if (drizData.isEmpty()) return null
        // Normalization data goes along only when every drizzled frame has it.
        val normData = registered.mapNotNull { context.normalizationData[it] }.takeIf { it.size == drizData.size } ?: emptyList()
        // The data location is a staging path built like a file name, <master base>_drizzle.xisf.
        return StackingScripts.render(
            DrizzleIntegrationRun(
                filter = filter,
                drizData = drizData,
                normData = normData,
                dataDir = group.stagingPath(filter, "drizzle"),
                resultPath = step.resultPath,
                settings = group.settings,
            ),
            normalEngine,
            debugEngine,
        )
    }

    private fun buildAutocropScript(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        normalEngine: String,
        debugEngine: String,
    ): String? {
        // Walks every integrated master. The drizzled master of the same filter, when there is
        // one, is cropped alongside it into <master base>_drizzle_crop.xisf.
        val masters = context.masters.mapNotNull { (filter, image) ->
            val rejectionMap = context.rejectionMaps[filter]
                ?: return@mapNotNull null  // no map, no valid area: this master goes uncropped
            AutocropMaster(
                name = filter,
                image = image,
                rejectionMap = rejectionMap,
                output = group.stagingPath(filter, "crop"),
                drizzleImage = context.drizzleMasters[filter],
                drizzleOutput = context.drizzleMasters[filter]?.let { group.stagingPath(filter, "drizzle_crop") },
            )
        }
        // No master with a rejection map means there is nothing to crop and no script.
        if (masters.isEmpty()) return null
        // With drizzle on, the crop works at the drizzle scale; otherwise at 1.0.
        val scale = if (group.settings.drizzle) group.settings.effectiveDrizzleScale else 1.0
        // For example, drizzle on with an effective scale of 2.0 passes 2.0, and drizzle off
        // always passes 1.0.
        return StackingScripts.render(AutocropRequest(masters, step.resultPath, scale), normalEngine, debugEngine)
    }

    /** Folds one stage's read-back into the working context. Failure leaves it untouched. */
    private fun applyResult(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        raw: String,
    ): StageOutcome = when (step.stage) {
        PiStage.MEASURE -> applyMeasure(step, group, context, raw)
        PiStage.REGISTER -> applyRegister(step, group, context, raw)
        PiStage.NORMALIZE_REFERENCE -> applyNormalizeReference(step, group, context, raw)
        PiStage.NORMALIZE -> applyNormalize(step, group, context, raw)
        // Both integration kinds share one handler, which checks the stage to decide whether
        // masters or drizzleMasters gets the new file.
        PiStage.INTEGRATE, PiStage.DRIZZLE_INTEGRATE -> applyIntegrate(step, group, context, raw)
        PiStage.AUTOCROP -> applyAutocrop(step, group, context, raw)
        else -> StageOutcome(context, stageResult(step, false, "no result handler for this stage"))
    }

    private fun applyMeasure(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        raw: String,
    ): StageOutcome {
        // Text that doesn't decode into the expected shape comes back as null here and becomes a
        // failed stage.
        val result = decodeMeasurement(raw) ?: return StageOutcome(
            context, stageResult(step, false, "the measurement result could not be read"),
        )
        // An error reported by the script makes the stage fail, even if the result also lists
        // measured frames.
        if (result.error != null) return StageOutcome(context, stageResult(step, false, result.error))

        // Matches each planned frame to its entry in the result by path string; frames without an
        // entry are dropped.
        val measurements = group.frames.mapNotNull { frame ->
            MeasurementCopies.find(result, frame.toString())?.let { frame to it }
        }.toMap()
        if (measurements.isEmpty()) {
            return StageOutcome(context, stageResult(step, false, "no frame could be measured"))
        }
        // Replaces any earlier measurements entirely rather than merging with them.
        val newContext = context.copy(measurements = measurements)
        // For example, 10 frames with 8 matched give "8 of 10 frames measured — failed: " followed
        // by the two base names.
        val failed = group.frames.filter { it !in measurements }.map { baseName(it.toString()) }
        return StageOutcome(newContext, stageResult(step, true, note = formatFrameSummary("measured", measurements.size, group.frames.size, failed)))
    }

    private fun applyRegister(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        raw: String,
    ): StageOutcome {
        val result = decodeRegistration(raw) ?: return StageOutcome(
            context, stageResult(step, false, "the registration result could not be read"),
        )
        // A frame counts only if it succeeded and named an output file.
        val produced = result.frames.filter { it.success && it.registeredPath != null }
        if (produced.isEmpty()) {
            return StageOutcome(context, stageResult(step, false, result.note ?: "no frame registered"))
        }
        // Keyed by input path so later builders can go from a planned frame to its registered
        // file. A duplicate source keeps its last entry.
        val registeredByInput = produced.associate { Path.of(it.source) to Path.of(it.registeredPath!!) }
        // Null when no reference frame was chosen, or when the reference itself didn't register.
        val registeredReference = context.referenceLight?.let { registeredByInput[it] }
        // With drizzle on, each registered frame has its drizzle data beside it as `.xdrz`.
        val drizData = if (group.settings.drizzle) {
            // For example, reg/f1_r.xisf gets reg/f1_r.xdrz. Only the name is derived; the file is
            // not checked here.
            registeredByInput.values.associateWith { it.withSuffix("xdrz") }
        } else {
            emptyMap()
        }
        // Drizzle data is replaced wholesale rather than merged, unlike normalization data.
        val newContext = context.copy(
            registered = produced.map { Path.of(it.registeredPath!!) },
            registeredByInput = registeredByInput,
            registeredReference = registeredReference,
            drizzleData = drizData,
        )
        // A frame with success true but no path is neither produced nor failed, so the listed
        // failures can be fewer than total minus produced.
        val failed = result.frames.filter { !it.success }.map { baseName(it.source) }
        return StageOutcome(newContext, stageResult(step, true, note = formatFrameSummary("registered", produced.size, result.frames.size, failed)))
    }

    private fun applyNormalizeReference(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        raw: String,
    ): StageOutcome {
        val filter = step.filter
            ?: return StageOutcome(context, stageResult(step, false, "a reference step with no filter"))
        val result = decodeIntegration(raw)
            ?: return StageOutcome(context, stageResult(step, false, "the reference-integration result could not be read"))
        // Warnings are joined with semicolons, and the text is dropped when the joined result is
        // blank.
        val warnings = result.warnings.joinToString("; ").takeIf { it.isNotBlank() }
        // A missing output path counts as failure even when the result claims success.
        if (!result.success || result.masterPath == null) {
            return StageOutcome(
                context,
                stageResult(step, false, listOfNotNull(result.note ?: "no normalization reference was produced", warnings).joinToString(" · ")),
            )
        }
        // Adds or replaces this filter's reference while keeping those of other filters.
        val newContext = context.copy(
            normalizationReferences = context.normalizationReferences + (filter to Path.of(result.masterPath)),
        )
        // An unknown integrated count is reported as 0 frames.
        val note = listOfNotNull(
            "reference integrated from ${result.integratedCount ?: 0} frames",
            warnings,
        ).joinToString(" · ")
        return StageOutcome(newContext, stageResult(step, true, note = note))
    }

    private fun applyNormalize(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        raw: String,
    ): StageOutcome {
        val result = decodeNormalization(raw) ?: return StageOutcome(
            context, stageResult(step, false, "the normalization result could not be read"),
        )
        val produced = result.frames.filter { it.success && it.normalizedPath != null }
        if (produced.isEmpty()) {
            return StageOutcome(context, stageResult(step, false, result.note ?: "no frame normalized"))
        }
        // Keyed by each entry's source path and merged over earlier data, so successive per-filter
        // steps accumulate their frames.
        val normData = produced.associate { Path.of(it.source) to Path.of(it.normalizedPath!!) }
        val newContext = context.copy(normalizationData = context.normalizationData + normData)
        val failed = result.frames.filter { !it.success }.map { baseName(it.source) }
        // For example, a scale of 1.02 appends ", scale 1.02" to the frame summary; with no scale
        // nothing is appended.
        val scale = result.scale?.let { ", scale $it" } ?: ""
        return StageOutcome(newContext, stageResult(step, true, note = formatFrameSummary("normalized", produced.size, result.frames.size, failed) + scale))
    }

    private fun applyIntegrate(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        raw: String,
    ): StageOutcome {
        val filter = step.filter ?: return StageOutcome(context, stageResult(step, false, "an integration step with no filter"))
        val result = decodeIntegration(raw) ?: return StageOutcome(
            context, stageResult(step, false, "the integration result could not be read"),
        )
        // The declared count prefers the plan's figure, then the filter's planned frame count,
        // then 0.
        val declared = group.declaredByFilter[filter] ?: group.framesByFilter[filter]?.size ?: 0
        // A master result is built for every decoded result, successful or not, and returned as
        // the outcome's master.
        val masterResult = MasterResult(
            target = group.label,
            filter = filter,
            masterPath = result.masterPath ?: group.masterPathFor(filter).toString(),
            integrated = result.success,
            declared = declared,
            note = result.note,
            declaredFromIndex = group.declaredFromIndexByFilter[filter],
        )
        val master = result.masterPath
        // The context changes only when the script both succeeded and named a master file.
        val newContext = if (result.success && master != null) {
            if (step.stage == PiStage.INTEGRATE) {
                // The rejection map is kept beside the master; the crop reads it.
                val newContext = context.copy(
                    masters = context.masters + (filter to Path.of(master)),
                    integratedFrameCounts =
                        result.integratedCount?.let { context.integratedFrameCounts + (filter to it) }
                            ?: context.integratedFrameCounts,
                    rejectionMaps = result.rejectionPath?.let { context.rejectionMaps + (filter to Path.of(it)) }
                        ?: context.rejectionMaps,
                )
                newContext
            } else {
                // A drizzle integration records only its master; counts and rejection maps come
                // from the plain integration.
                context.copy(drizzleMasters = context.drizzleMasters + (filter to Path.of(master)))
            }
        } else {
            context
        }
        // For example, 18 integrated of 20 declared gives "18 of 20 frames integrated", while 20
        // of 20 gives "20 frames".
        val countNote = result.integratedCount?.let {
            if (it == declared) "$it frames" else "$it of $declared frames integrated"
        }
        val warnings = result.warnings.joinToString("; ").takeIf { it.isNotBlank() }
        // Null when there is neither a count nor any warning.
        val note = listOfNotNull(countNote, warnings).joinToString(" · ").takeIf { it.isNotBlank() }
        // The result's note is passed as the error text whether or not the integration succeeded.
        return StageOutcome(newContext, stageResult(step, result.success, error = result.note, note = note), masterResult)
    }

    /** Folds the crop back in: each cropped file replaces the master it was cut from. */
    private fun applyAutocrop(
        step: PiStackStep,
        group: Group,
        context: PiStackContext,
        raw: String,
    ): StageOutcome {
        val result = decodeAutocrop(raw)
            ?: return StageOutcome(context, stageResult(step, false, "the autocrop result could not be read"))
        // A script-reported error fails the stage with the context untouched, even if some crops
        // are listed.
        if (result.error != null) return StageOutcome(context, stageResult(step, false, result.error))
        var masters = context.masters
        var drizzleMasters = context.drizzleMasters
        // Only crops that succeeded and named an output file are applied or counted.
        val cropped = result.masters.filter { it.success && it.path != null }
        for (entry in cropped) {
            // The crop replaces whichever master, plain or drizzled, it was made from; a source
            // that matches neither changes nothing.
            val source = Path.of(entry.source)
            val path = Path.of(entry.path!!)
            when {
                // A crop is matched by filter name and exact source path, and plain masters are
                // checked first.
                context.masters[entry.name] == source -> masters = masters + (entry.name to path)
                context.drizzleMasters[entry.name] == source -> drizzleMasters = drizzleMasters + (entry.name to path)
            }
        }
        // Filters with no crop keep their uncropped master paths.
        val newContext = context.copy(masters = masters, drizzleMasters = drizzleMasters)
        // The stage succeeds when at least one master was cropped, even if others failed.
        val stage = if (cropped.isEmpty()) {
            stageResult(step, false, "no master could be cropped — every crop failed or produced no file")
        } else {
            // Shows ? when the result reports no crop size.
            stageResult(step, true, note = "cropped to ${result.croppedTo ?: "?"}")
        }
        return StageOutcome(newContext, stage)
    }

    /** Swaps the file extension, keeping the name and folder. */
    private fun Path.withSuffix(extension: String): Path {
        val name = fileName.toString()
        // With no dot the whole name is the base, so frame becomes frame.xdrz and frame.xisf
        // becomes frame.xdrz.
        val base = name.substringBeforeLast('.', name)
        return resolveSibling("$base.$extension")
    }

    /**
     * The three nulls fill positional StageResult fields that no stage in this pipeline sets.
     */
    private fun stageResult(
        step: PiStackStep,
        success: Boolean,
        error: String? = null,
        note: String? = null,
    ): StageResult = StageResult(step.stage.id, step.label, success, null, null, null, error, note)

    /**
     * Lists every unmet requirement, e.g. "not attempted — first; second".
     */
    private fun notAttempted(step: PiStackStep, problems: List<PiBridgeRequirement>) = StageResult(
        step.stage.id, step.label, false, null, null, null,
        "not attempted — " + problems.joinToString("; ") { it.describe },
    )

    // --- Decoding: tolerant reads of the emitted JSON ---

    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /** Summarises how many frames a stage handled, naming up to five of those that failed. */
    private fun formatFrameSummary(verb: String, succeeded: Int, total: Int, failed: List<String>): String =
        buildString {
            append("$succeeded of $total frames $verb")
            if (failed.isNotEmpty()) {
                append(" — failed: ")
                append(failed.take(5).joinToString(", "))
                // For example, 8 failures list five names followed by " and 3 more".
                val overflow = failed.size - 5
                if (overflow > 0) append(" and $overflow more")
            }
        }

    /**
     * Strips both separator styles, so C:\x\a.fit and /x/a.fit both give a.fit.
     */
    private fun baseName(path: String): String = path.substringAfterLast('/').substringAfterLast('\\')

    /**
     * Any exception thrown while decoding becomes null, and the caller reports it as an unreadable
     * result. Unknown keys are ignored, and lenient parsing accepts looser JSON syntax.
     */
    private fun decodeMeasurement(raw: String): MeasurementRunResult? =
        runCatching { json.decodeFromString<MeasurementRunResult>(raw) }.getOrNull()

    /**
     * Same tolerant decode as the others, shaped for registration results.
     */
    private fun decodeRegistration(raw: String): RegistrationRunResult? =
        runCatching { json.decodeFromString<RegistrationRunResult>(raw) }.getOrNull()

    /**
     * Shared by reference integration and both integration stages.
     */
    private fun decodeIntegration(raw: String): IntegrationRunResult? =
        runCatching { json.decodeFromString<IntegrationRunResult>(raw) }.getOrNull()

    private fun decodeNormalization(raw: String): NormalizationRunResult? =
        runCatching { json.decodeFromString<NormalizationRunResult>(raw) }.getOrNull()

    private fun decodeAutocrop(raw: String): AutocropRunResult? =
        runCatching { json.decodeFromString<AutocropRunResult>(raw) }.getOrNull()
}
