package com.taldarix.nightfront.processing

/** Picks a stack's registration reference: smallest binning first, most stars within it, the first
 *  frame in the list as the tie-break. Ignores frames without a star count. */
object ReferenceSelector {

    /** Returns null when no frame has a star count. */
    fun pickReference(frames: List<FrameRef>): ReferenceChoice? {
        val scored = frames.filter { it.stars != null }
        if (scored.isEmpty()) return null
        // Null only when no scored frame has a binning, and then every scored frame competes.
        // Otherwise frames without a binning are left out.
        val finest = scored.mapNotNull { it.binning }.minOrNull()
        val candidates = if (finest == null) scored else scored.filter { it.binning == finest }
        if (candidates.isEmpty()) return null
        var best = candidates.first()
        var tied = false
        for (f in candidates.drop(1)) {
            val b = f.stars ?: continue
            val bestStars = best.stars ?: 0
            when {
                // A strictly higher count clears the flag, so it only reports ties with the final
                // winner.
                b > bestStars -> { best = f; tied = false }
                b == bestStars -> tied = true   // tie keeps the earlier `best`
            }
        }
        return ReferenceChoice(best, finest, candidates.size, tied)
    }

    /**
     * "Registration reference: NAME (N stars, B×B, chosen from M frames[; tied on star count, kept
     * the earliest])".
     */
    fun describeReference(choice: ReferenceChoice): String = buildString {
        // Cuts at both slash kinds so either path style shows just the file name.
        append("Registration reference: ${choice.candidate.path.substringAfterLast('/').substringAfterLast('\\')}")
        append(" (${choice.candidate.stars ?: 0} stars")
        if (choice.binning != null) append(", ${choice.binning}×${choice.binning}")
        append(", chosen from ${choice.consideredCount} frame${if (choice.consideredCount == 1) "" else "s"}")
        if (choice.decidedByTieBreak) append("; tied on star count, kept the earliest")
        append(")")
    }
}
