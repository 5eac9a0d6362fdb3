package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.RegistrationResolver.RegistrationOutcome

/**
 * Turns the converted sequence plus a registration result into each filter's
 * 1-based master-light range in the stacked sequence.
 *
 * Registration may drop frames. When it has, each survivor's source index is
 * taken from the registration record's included frames, and where that record
 * cannot be read or disagrees with the stacked sequence, no range is trusted.
 *
 * Each filter's surviving frames must be contiguous in the stacked sequence.
 * When they are not, a range would also catch another filter's frames, so the
 * resolution is refused rather than stacked wrongly.
 *
 * Pure: the records are handed in already read.
 */
object StackRangeResolver {

    fun resolveRanges(
        group: GroupPipeline,
        registrationRecord: SeqResult.Ok?,
        converted: SeqResult,
    ): StackRangeResolution {
        val warnings = mutableListOf<String>()
        // The count of frames staged for this group; every size check below compares against it.
        val frameCount = group.countFrames

        if (converted is SeqResult.Failed) {
            return refuse(
                "the registered sequence's ${group.conversionPath.fileName} could not be read " +
                    "(${converted.reason}), so which frames each filter's stack would integrate is unknown"
            )
        }
        val converted = (converted as SeqResult.Ok).sequence

        // The declared count is a cross-check, not an input: the listed frames
        // are the record of what survived. A count that says otherwise means
        // the file was not understood, and nothing downstream can then be trusted.
        val conversionDeclares = converted.declaredFrameCount
        if (conversionDeclares != null && conversionDeclares != converted.frames.size) {
            return refuse(
                "${group.conversionPath.fileName} says it holds $conversionDeclares frames " +
                    "but lists ${converted.frames.size} — it was not understood, " +
                    "so no range can be trusted"
            )
        }

        val survivors = if (converted.frames.size == frameCount) {
            // Nothing dropped, so positions and source indices coincide and the
            // registration record need not be trusted at all.
            (1..frameCount).toList()
        } else {
            if (converted.frames.size > frameCount) {
                // More frames than were staged means something else joined the
                // sequence.
                return refuse(
                    "the registered sequence holds ${converted.frames.size} frames " +
                        "but only $frameCount were staged " +
                        "— something else is in the workdir and joined the sequence"
                )
            }
            if (registrationRecord == null) {
                return refuse(
                    "${converted.frames.size} of $frameCount frames survived registration, and " +
                        "${group.registrationPath.fileName} — the only record of WHICH ones — " +
                        "could not be read, so no filter's range can be established"
                )
            }
            val regDeclares = registrationRecord.sequence
            // The record must cover every staged frame, because its included flags are matched to
            // staged frames one for one.
            if (regDeclares.frames.size != frameCount) {
                return refuse(
                    "${group.registrationPath.fileName} lists ${regDeclares.frames.size} frames " +
                        "where $frameCount were staged, so the frames it marks as registered " +
                        "cannot be lined up with the planned filter blocks"
                )
            }
            val included = regDeclares.frames.filter { it.included }
            if (included.size != converted.frames.size) {
                return refuse(
                    "${included.size} frame(s) are marked registered but " +
                        "${converted.frames.size} reached the stacked sequence " +
                        "— the two records disagree about which frames survived, " +
                        "so no range can be trusted"
                )
            }
            // Survivors are the position values of the included entries, in the order the record
            // lists them.
            included.map(SeqFrameEntry::position)
        }

        // A renumbered sequence is named, not refused.
        if (converted.frames.map { it.fileIndex } != survivors) {
            warnings += "the stacked sequence renumbered its frames, so each " +
                "filter's range was derived from the order the frames survived in " +
                "rather than from their file numbers"
        }

        // Only a warning: the selection is reset before every select, so a
        // mismatch between the declared and the flagged selection changes nothing.
        val selectedDeclares = converted.declaredSelectedCount
        if (selectedDeclares != null) {
            val flagged = converted.frames.count { it.included }
            if (selectedDeclares != flagged) {
                warnings += "${group.conversionPath.fileName} says $selectedDeclares frame(s) are selected " +
                    "but flags $flagged — the selection is reset by an unselect before every select, " +
                    "so this changes nothing, but the file was not what was expected"
            }
        }

        // Source index → 1-based position in the stacked sequence, which is
        // what a select range names.
        val positionOf = survivors.withIndex().associate { (at, index) -> index to at + 1 }

        // A filter is stacked only if this sequence still holds two of its frames.
        val ranges = group.groups.mapNotNull { planned ->
            val block = planned.block
            // Block indices with no entry in positionOf were dropped. With survivors [1, 3, 5],
            // block 1..3 keeps positions [1, 2].
            val surviving = (block.fromIndex..block.toIndex).mapNotNull(positionOf::get)
            if (surviving.size < 2) {
                warnings += "no master light for ${block.filter}: " +
                    "${surviving.size} of ${block.frames.size} frame(s) survived registration " +
                    "and a stack needs at least 2"
                // Only this filter is skipped; the other filters are still resolved.
                return@mapNotNull null
            }
            val from = surviving.min()
            val to = surviving.max()
            // Example: positions 2, 3 and 5 span four places but hold three frames, so position 4
            // would be caught by the range.
            if (to - from + 1 != surviving.size) {
                // This return leaves resolveRanges itself, not just the lambda, so one
                // non-contiguous filter refuses every range.
                return refuse(
                    "${block.filter}'s surviving frames are not contiguous in the stacked sequence " +
                        "(${surviving.size} frames spanning positions $from-$to), " +
                        "so a select range for it would also name another filter's frames"
                )
            }
            // `from`/`to` are positions in the stacked sequence.
            StackFilterRange(
                filter = block.filter,
                from = from,
                to = to,
                outputName = planned.outputName,
            )
        }

        // Unlike refuse, this keeps the sequence length, drop count, warnings and survivors so the
        // outcome can be reported.
        if (ranges.isEmpty()) {
            return StackRangeResolution(
                ranges = emptyList(),
                sequenceLength = converted.frames.size,
                droppedFrameCount = frameCount - converted.frames.size,
                warnings = warnings.toList(),
                refusal = "no filter has 2 frames left after registration",
                survivorPreIndices = survivors,
            )
        }

        // The opt-in keep-best tier: each range whose frames all state a
        // weighted FWHM gets a ceiling from them. A range that cannot be ranked
        // is left as it is, and the first such range is named in the notice.
        // Off, no notice is set.
        val settings = group.session.settings
        var keepBestRefusal: String? = null
        // Any value outside 1..99, 0 and 100 included, turns keep-best off.
        val finalRanges = if (settings.keepBestPercent !in 1..99) {
            ranges.toList()
        } else {
            val regName = group.conversionPath.fileName
            when (val read = RegistrationResolver.extractPositions(converted)) {
                is RegistrationOutcome.Refused -> {
                    keepBestRefusal = keepBestNotice(settings.keepBestPercent, "$regName: ${read.reason}")
                    ranges.toList()
                }
                is RegistrationOutcome.Values -> ranges.map { range ->
                    val values = (range.from..range.to).map { read.byPosition[it - 1] }
                    if (values.any { it == null }) {
                        // Only the first range that cannot be ranked is named; later ones are kept
                        // as they are without a notice of their own.
                        if (keepBestRefusal == null) {
                            keepBestRefusal = keepBestNotice(
                                settings.keepBestPercent,
                                "$regName states no weighted FWHM for " +
                                    "${values.count { it == null }} of ${range.filter}'s " +
                                    "${values.size} frame(s)",
                            )
                        }
                        range
                    } else {
                        val measured = values.filterNotNull()
                        range.copy(
                            keepBestMaxWfwhm = RegistrationResolver.midpointAtRank(
                                measured, settings.keepBestCount(measured.size),
                            ),
                        )
                    }
                }
            }
        }

        return StackRangeResolution(
            ranges = finalRanges,
            sequenceLength = converted.frames.size,
            droppedFrameCount = frameCount - converted.frames.size,
            warnings = warnings.toList(),
            refusal = null,
            survivorPreIndices = survivors,
            keepBestRefusal = keepBestRefusal,
        )
    }

    /** Wraps [detail] in the notice for a keep-best request that could not be
     * honoured. */
    private fun keepBestNotice(percent: Int, detail: String): String =
        "keep-best $percent% keeps each filter's best frames by Siril's weighted FWHM " +
            "from registration, and $detail — so no filter was stacked rather than " +
            "stacking every frame unannounced. Set keepBestPercent back to 100 to " +
            "stack every frame"

    /**
     * Every refusal drops the warnings gathered so far, reports zero length and drop count, and
     * leaves survivorPreIndices empty.
     */
    private fun refuse(reason: String) = StackRangeResolution(
        ranges = emptyList(),
        sequenceLength = 0,
        droppedFrameCount = 0,
        warnings = emptyList(),
        refusal = reason,
    )
}
