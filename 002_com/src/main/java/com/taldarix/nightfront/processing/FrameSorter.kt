/*
 * Orders frame headers for display. orderFrames ranks each frame by its filter's position in a
 * configured order, then by filters missing from that order, then by frames with no filter, and
 * can group frames by sanitized object name. Ties fall back to observation time and then path.
 * sortFrames orders by time alone.
 */
package com.taldarix.nightfront.processing

import java.time.Instant

object FrameSorter {
    fun orderFrames(
        frames: List<FrameHeader>,
        filterOrder: List<String>,
        groupByObject: Boolean,
        resolveObjectName: (String) -> String,
    ): List<FrameHeader> {
        // Duplicate filters keep their first position, and filters that normalize to null are
        // skipped, so ranks may have gaps.
        val orderIndex = LinkedHashMap<String, Int>()
        for ((index, filter) in filterOrder.withIndex()) {
            val key = FrameMath.normalizeKey(filter) ?: continue
            orderIndex.putIfAbsent(key, index)
        }

        // Filters missing from the configured order are ranked after it by their earliest observation.
        val unknownOrderBase = filterOrder.size
        val unknownOrder = LinkedHashMap<String, Instant?>()
        for (frame in frames) {
            val key = FrameMath.normalizeKey(frame.filter) ?: continue
            if (orderIndex.containsKey(key)) continue
            val date = frame.dateObs
            if (!unknownOrder.containsKey(key)) {
                unknownOrder[key] = date
                continue
            }
            val existingDate = unknownOrder.getValue(key)
            // Each unknown filter keeps its earliest non-null time, and its time stays null only
            // if none of its frames has one.
            if (date != null && (existingDate == null || date < existingDate)) {
                unknownOrder[key] = date
            }
        }
        // Example: with three configured filters, an unknown Ha seen at 22:00 ranks 3, an undated
        // OIII ranks 4, and frames with no filter rank 5.
        val unknownIndex = unknownOrder.entries
            .sortedWith(
                compareBy<Map.Entry<String, Instant?>> { it.value == null }
                    .thenBy { it.value }
                    .thenBy { it.key },
            )
            .withIndex()
            .associate { it.value.key to it.index }

        // Frames without a usable filter key go after all known and unknown filters.
        val unknownBase = unknownOrderBase + unknownIndex.size

        // When grouping is off, this returns null for every frame, so the two object tie-breaks
        // have no effect.
        fun objectKey(frame: FrameHeader): String? {
            if (!groupByObject) return null
            return FileNameSanitizer.sanitizeWithFallback(frame.objectName?.let(resolveObjectName))
        }

        return frames.sortedWith(
            compareBy<FrameHeader> { frame ->
                val key = FrameMath.normalizeKey(frame.filter)
                if (key == null) {
                    unknownBase
                } else {
                    orderIndex[key] ?: (unknownOrderBase + unknownIndex.getValue(key))
                }
            }
                .thenBy { objectKey(it) == null }
                .thenBy { objectKey(it) ?: "" }
                .thenBy { it.dateObs == null }
                .thenBy { it.dateObs }
                .thenBy { it.path.toString() },
        )
    }

    /**
     * Dated frames come first in chronological order, undated frames come last, and the path
     * breaks ties.
     */
    fun sortFrames(frames: List<FrameHeader>): List<FrameHeader> {
        return frames.sortedWith(
            compareBy<FrameHeader> { it.dateObs == null }
                .thenBy { it.dateObs }
                .thenBy { it.path.toString() },
        )
    }
}
