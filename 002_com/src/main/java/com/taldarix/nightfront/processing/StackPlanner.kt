package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Duration
import java.time.LocalDate

/**
 * Plan builder for group stacking: turns a [StackRequest] into a ready [GroupPipeline] or a refusal with its reason.
 *
 * Every refusal condition is checked here, via [plan] and [StackPreflight.validateStack], before anything runs.
 */
object StackPlanner {

    /**
     * Inputs for planning a group. [label] is the fallback target label, used only when the group names none.
     * [workdir] is where Siril writes its outputs and staged inputs; [destination] is the directory the final master
     * lights are placed in. [readsXisf] is handed to the XISF light check.
     */
    data class StackRequest(
        val plan: PlannedStack,
        val settings: StackingSettings,
        val label: String,
        val workdir: Path,
        val destination: Path,
        val readsXisf: Boolean,
        val generatedAt: String,
        val appVersion: String,
        /** Reads a file's channel count, defaulted to [ChannelCountReader]. */
        val channelCountOf: (Path) -> Int? = ChannelCountReader::readChannelCount,
        /** The wanted master form per filter-block index, handed to the preflight check. */
        val wantedFormByBlock: Map<Int, Debayering> = emptyMap(),
        /** Whether the originals of each filter block were CFA, handed to the preflight check. */
        val originalsCfaByBlock: Map<Int, Boolean> = emptyMap(),
        /** The date the stacked-master names are stamped with; `null` leaves the names unstamped. */
        val nameDate: LocalDate? = null,
    )

    /** The outcome of planning a group: a ready pipeline or a refusal. */
    sealed class StackOutcome {
        data class Ready(val prepared: GroupPipeline) : StackOutcome()

        data class Refused(val reason: String) : StackOutcome()
    }

    /**
     * Plans a group's stacking, refusing anything that cannot produce a correct master.
     */
    fun plan(request: StackRequest): StackOutcome {
        val plan = request.plan
        val group = plan.group
        // A blocked plan is refused before any frame is counted or named, so its own reason is the
        // one reported.
        plan.blocked?.let { return StackOutcome.Refused("this group cannot be stacked: $it") }
        val frames = group.allFrames

        // The staged frame names are 5 digits wide, so more frames than that would be numbered out of order.
        if (frames.size > 99999) {
            // This counts every frame of the group, not only the stackable blocks, because every
            // frame is staged below. At 99999 frames the indices run 0..99998, which still fit
            // five digits.
            return StackOutcome.Refused(
                "this group holds ${frames.size} calibrated lights and the staged frame names are " +
                    "5 digits wide, so anything past " +
                    "99999 would be converted out of order — split the project before stacking it",
            )
        }
        // Only blocks with enough frames get an output. Filters left out here produce no master
        // and no refusal.
        val blocks = plan.stackableBlocks
        if (blocks.isEmpty()) {
            return StackOutcome.Refused("no filter in this group has enough frames to integrate")
        }
        val separatorToken = group.key.binning
        // The group's own label wins over the request's. Either one is sanitized because it
        // becomes part of file names.
        val folderLabel = sanitize(group.firstLabel() ?: request.label)
        val readsXisf = request.readsXisf
        // Per stackable block: its Siril output name, the .fit file Siril writes, and the final (optionally date-stamped) path.
        val prepared = blocks.map { block ->
            val outputName = stagedName(folderLabel, block.filter, separatorToken)
            // No date means no suffix, so the final name stays the Siril output name.
            val suffix = request.nameDate?.let { FileNameBuilder.StackedNameSuffix(it, FrameTotals.totalOfSubs(block)) }
            val finalName = FileNameBuilder.appendSuffix("$outputName.fit", outputName, suffix)
            PlannedOutput(
                block,
                outputName,
                request.workdir.resolve("$outputName.fit"),
                request.destination.resolve(finalName),
            )
        }

        // Two stackable filters whose names fold to one would write the same master light — the second write
        // overwrites the first with nothing saying so.
        val masterLightCollisions = prepared.groupBy { CaseFolder.normalize(it.outputName) }
            .filterValues { it.size > 1 }
        if (masterLightCollisions.isNotEmpty()) {
            val described = masterLightCollisions.values.joinToString("; ") { describeFilters(it) }
            return StackOutcome.Refused(
                "two filters of this group would write one master light ($described) — the second would overwrite the " +
                    "first with nothing saying so; rename the filter or stack them separately",
            )
        }

        // The XISF light check runs over every frame before the full preflight, and its refusal
        // reason is returned as is.
        StackPreflight.xisfRefusal(frames.map { it.path }, readsXisf)?.let { return StackOutcome.Refused(it) }
        // Warnings only ever come from a passing preflight. A refusal discards them.
        val warnings = mutableListOf<String>()
        // The full preflight gate runs here before any Siril launch; refusals carry the reason.
        when (val check = StackPreflight.validateStack(
            plan, request.settings, request.channelCountOf, request.wantedFormByBlock, request.originalsCfaByBlock,
        )) {
            is StackPreflight.PreflightResult.Refused -> return StackOutcome.Refused(check.reason)
            is StackPreflight.PreflightResult.Ok -> warnings += check.warnings
        }

        val settings = SirilStackNames.fromSettings(request.settings)
        // Staging keeps the group's frame order, so each frame's index decides its numbered name
        // under "in".
        val staging = frames.mapIndexed { index, frame ->
            StagedCopy(
                source = frame.path,
                destination = request.workdir.resolve("in").resolve(frameNameFor(index, frame.path)),
            )
        }

        return StackOutcome.Ready(
            GroupPipeline(request, settings, staging, prepared, warnings.toList()),
        )
    }

    /**
     * The staged filename for a light: numbered by [index], keeping the source extension, or `fit` when it has none.
     */
    fun frameNameFor(index: Int, path: Path): String {
        // "a.fits" gives "fits", "a" gives "fit", and a path with no file name also gives "fit".
        val extension = path.fileName?.toString().orEmpty().substringAfterLast('.', "").ifEmpty { "fit" }
        return FileNames.lightFileName(index, extension)
    }

    /**
     * Delegates to [FileNameBuilder.buildName]: the master-light name for [filter] under [target].
     */
    fun stagedName(target: String, filter: String, separatorToken: String?): String =
        FileNameBuilder.buildName(target, filter, separatorToken)

    /**
     * Maps a finished stacked master to its final sibling path, its name suffixed with [date] and the exposure read
     * through [readFacts].
     */
    internal fun siblingPathMapper(
        date: java.time.LocalDate,
        readFacts: (Path) -> MasterStackFacts? = MasterStackFacts.Companion::readFacts,
    ): (StackOutput) -> Path = { output -> outputPathFor(readFacts, date, output) }

    /**
     * Sanitizes a name for use in file and folder names.
     */
    fun sanitize(name: String): String = FileNameBuilder.sanitize(name)

    /**
     * Time estimate for one stage: linear in the frame count, with applying the registration scaled by the square
     * of [modelPixels] when it exceeds 1.
     */
    fun estimateDuration(stage: PipelineStage, frames: Int, modelPixels: Double): Duration {
        // With zero frames the estimate is still made as if there were one.
        val n = maxOf(frames, 1).toLong()
        // A model of 2.0 counts as 4.0. Anything at or below 1.0 counts as 1.0, so small models
        // never shorten the estimate.
        val relPixels = if (modelPixels > 1.0) modelPixels * modelPixels else 1.0
        val minutes = when (stage) {
            // This uses integer division, so 40 frames give 5 + 10 = 15 minutes.
            PipelineStage.CONVERT -> 5 + n / 4
            PipelineStage.BACKGROUND_EXTRACTION -> 10 + n / 2
            PipelineStage.REGISTER -> 15 + 2 * n
            // 40 frames at model 2.0 give 10 + 40 × 4 = 170 minutes, with any fraction truncated.
            PipelineStage.APPLY_REGISTRATION -> (10.0 + n * relPixels).toLong()
            PipelineStage.INTEGRATE -> 10 + n / 2
            else -> 10 + n
        }
        return Duration.ofMinutes(minutes)
    }

    /** The filter name of a planned output's block, used to describe a master-light collision. */
    private fun filterName(output: PlannedOutput): String = output.block.filter

    /** "Ha and L" for a group of blocks that would write one master light. */
    private fun describeFilters(group: List<PlannedOutput>): String =
        group.joinToString(" and ") { filterName(it) }

    /** The final output path for a staged output, reading the master's facts to suffix its sibling. */
    private fun outputPathFor(
        readFacts: (Path) -> MasterStackFacts?,
        date: java.time.LocalDate,
        output: StackOutput,
    ): Path {
        val outName = output.sirilOutput.fileName.toString()
        // If the facts cannot be read, the livetime is null and is still handed on to the total.
        val livetime = readFacts(output.sirilOutput)?.livetimeSec
        val suffix = FileNameBuilder.StackedNameSuffix(
            date,
            FrameTotals.totalExposure(emptyList(), livetime, null),
        )
        // The suffixed Siril name replaces the final file name but stays in that file's directory.
        return output.finalOutput.resolveSibling(
            FileNameBuilder.appendSuffix(outName, outName.substringBeforeLast('.'), suffix),
        )
    }
}
