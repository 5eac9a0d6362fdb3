package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * One filter group's Siril pipeline: the staged scripts from conversion to integration, and the notes shown after
 * the registration stages.
 */
class GroupPipeline(val session: StackPlanner.StackRequest,
                             private val layout: SirilStackNames,
                             private val frames: List<StagedCopy>,
                             val groups: List<PlannedOutput>,
                             private val names: List<String>) {
    /** The filter group's plan, taken from the [session]. */
    val plannedStack get() = session.plan
    /** The scratch workdir the scripts run in. */
    val workdir get() = session.workdir

    /** The stages this group runs; background extraction only when the layout names its product. */
    val applicableStages: List<PipelineStage> get() = StackStages.shortPipeline
            .filter { it != PipelineStage.BACKGROUND_EXTRACTION || layout.backgroundExtracted != null }

    /** The range resolution the integration script last used; null until it has run. */
    var resolvedRange: StackRangeResolution? = null
        /**
         * Only the integration script writes this.
         */
        private set

    /** The `.seq` file of the registered sequence, which names the chosen reference frame. */
    val registrationPath get() = layout.resolveSeqPath(workdir, layout.backgroundOrConverted)

    /** The `.seq` file of the sequence that gets stacked. */
    val conversionPath get() = layout.resolveSeqPath(workdir, layout.applied)

    /** The group's frame count, from its planned frames. */
    val countFrames get() = plannedStack.group.allFrames.size

    /** The commands for [resolution]'s filter ranges. */
    fun buildCommands(resolution: StackRangeResolution): List<String> =
            FileNames.stackingNotes(session.settings, resolution.ranges)

    /** Resolves the filter ranges from the stacked and the registered `.seq` files. */
    fun resolveRange(): StackRangeResolution {
        // ranges comes from the stacked outputSeq and integrated from the registered applied
        // sequence, whatever the variable names suggest.
        val ranges = SirilSequenceParser.parseFile(conversionPath)
        val integrated = SirilSequenceParser.parseFile(registrationPath)
        // The registered result is passed only when it parsed; any other result becomes null.
        return StackRangeResolver.resolveRanges(this, integrated as? SeqResult.Ok, ranges)
    }

    /** The reference frame REGISTER chose, read from the registration `.seq`; null when it can't be read. */
    fun describeReferenceFrame(): String? {
        val seq = (SirilSequenceParser.parseFile(registrationPath) as? SeqResult.Ok)?.sequence ?: return null
        val position = seq.referencePosition ?: return null
        // The `.seq` reference position counts from 1, so position 3 names the third planned
        // frame. A position outside the planned list falls back to naming the sequence position.
        val frame = plannedStack.group.allFrames.getOrNull(position - 1)?.path?.fileName?.toString()
        return "reference frame for every filter: ${frame ?: "sequence position $position"} (position $position of ${seq.frames.size})"
    }

    /** How many planned frames are missing from the stacked sequence; null when its `.seq` can't be read. */
    fun describeRegistrationGap(): String? {
        val seq = (SirilSequenceParser.parseFile(conversionPath) as? SeqResult.Ok)?.sequence ?: return null
        // Example: 40 planned frames and 37 in the stacked sequence give "3 of 40". Zero or a
        // negative count reads as every frame registered.
        val missing = countFrames - seq.frames.size
        return if (missing <= 0) "every one of ${countFrames} frames registered"
        else "$missing of ${countFrames} frame(s) failed registration and are not in the stacked sequence"
    }

    /** The stages before integration: convert, background extraction when the layout has it, register and
     * apply-registration. */
    fun buildStages(): List<SirilStackStage> = buildList {
        // Conversion stages the group's frames and writes a receipt next to the cube.
        add(message(PipelineStage.CONVERT, FileNames.stackingConvertScript(layout.convertBasename, session.settings, workdir, session.generatedAt, session.appVersion),
                frames, workdir.resolve("${layout.convertBasename}_conversion.txt"), frames.size))
        // This condition matches the applicableStages filter, so the stage list and the applicable
        // stages stay in step.
        layout.backgroundExtracted?.let { _ ->
            add(message(PipelineStage.BACKGROUND_EXTRACTION, FileNames.backgroundScript(layout.converted, session.settings, workdir, session.generatedAt, session.appVersion)))
        }
        // The after-notes are references called after their stage runs, so they read the `.seq`
        // files that stage wrote.
        add(message(PipelineStage.REGISTER, FileNames.registrationScript(layout.backgroundOrConverted, session.settings, workdir, session.generatedAt, session.appVersion),
                afterNote = ::describeReferenceFrame))
        add(message(PipelineStage.APPLY_REGISTRATION,
                FileNames.applyRegistrationScript(layout.backgroundOrConverted, session.settings, session.settings.drizzle,
                        workdir, session.generatedAt, session.appVersion),
                afterNote = ::describeRegistrationGap))
    }

    /** The whole group job. The integration script resolves the filter ranges only when it runs, and refuses a
     * refused range or a keep-best refusal instead of integrating. */
    fun createIntegrationJob(): SirilStackGroup {
        // The script is a lambda so the ranges are resolved only when integration runs, after
        // registration has written the `.seq` files; resolving while building the stages would
        // read files that don't exist yet.
        val integration = message(PipelineStage.INTEGRATE, {
            // The resolution is recorded before the checks below, so a refused range can still be
            // read from resolvedRange after the stage fails.
            val resolution = resolveRange().also { resolvedRange = it }
            require(resolution.isUsable) {
                "this group's filter ranges were refused (${resolution.refusal}) \u2014 integrating on a guessed range produces a master that looks entirely real"
            }
            // A keep-best refusal aborts the stage with its own message as the exception text,
            // even when the ranges were accepted.
            resolution.keepBestRefusal?.let { throw IllegalArgumentException(it) }
            FileNames.integrationScript(layout.applied, resolution.ranges, session.settings, resolution.sequenceLength,
                    workdir, session.generatedAt, session.appVersion)
        }, cleanupWorkdir = true)
        // Stage order is conversion, optional background extraction, register, apply-registration,
        // then integration last.
        return SirilStackGroup(session.label, workdir, buildStages() + integration, groups.map { it.createOutput() },
                pipeline = applicableStages,
                drizzleFactor = session.settings.effectiveDrizzleScale,
                drizzling = session.settings.drizzle,
                keepWorkdir = session.settings.keepIntermediates,
                landingPathFor = session.nameDate?.let { StackPlanner.siblingPathMapper(it) })
    }

    /** A stage running [script] in the workdir. */
    private fun message(stage: PipelineStage, script: () -> String, stageIn: List<StagedCopy> = emptyList(),
                        receipt: Path? = null, inputCount: Int? = null, cleanupWorkdir: Boolean = false,
                        afterNote: (() -> String?)? = null): SirilStackStage =
            SirilStackStage(stage, SirilJob(scriptText = script, workdir = workdir, stageIn = stageIn, frames = emptyList(),
                    conversionReceipt = receipt, conversionInputCount = inputCount,
                    cleanupWorkdir = cleanupWorkdir), afterNote)

    /** A stage running a script that is fixed when the stage is built. */
    private fun message(stage: PipelineStage, script: String, stageIn: List<StagedCopy> = emptyList(),
                        receipt: Path? = null, inputCount: Int? = null, cleanupWorkdir: Boolean = false,
                        afterNote: (() -> String?)? = null): SirilStackStage =
            SirilStackStage(stage, SirilJob(scriptText = { script }, workdir = workdir, stageIn = stageIn, frames = emptyList(),
                    conversionReceipt = receipt, conversionInputCount = inputCount,
                    cleanupWorkdir = cleanupWorkdir), afterNote)
}
