package com.taldarix.nightfront.processing

/**
 * Turns a `.seq`'s per-frame weighted FWHM into registration positions — one
 * value per frame — or a refusal that says why none can be given.
 */
object RegistrationResolver {

    sealed class RegistrationOutcome {
        /** One value per frame, in frame order. */
        data class Values(val byPosition: List<Double>) : RegistrationOutcome()

        /** Why no positions can be given. */
        data class Refused(val reason: String) : RegistrationOutcome()
    }

    /**
     * The refusal, or the single layer's per-frame weighted FWHM when it covers
     * every frame of the sequence.
     */
    fun extractPositions(sequence: SirilSequence): RegistrationOutcome {
        // No layers at all and several layers are refused separately, so that a single layer can
        // be taken below.
        val layers = sequence.weightedFwhmByLayer
        if (layers.isEmpty()) {
            return RegistrationOutcome.Refused("it states no registration data at all")
        }
        if (layers.size > 1) {
            // More than one layer: refuse rather than guess which one applies.
            return RegistrationOutcome.Refused(
                "it carries registration data for ${layers.size} layers " +
                    "(${layers.keys.joinToString()}), so which one Siril's filter reads is unclear",
            )
        }
        // Exactly one entry remains here, so single() cannot throw.
        val (layer, fwhm) = layers.entries.single()
        // Values are matched to frames by position, so any mismatch in count would pair FWHM
        // values with the wrong frames.
        if (fwhm.size != sequence.frames.size) {
            return RegistrationOutcome.Refused(
                "its layer-$layer registration data covers ${fwhm.size} frame(s) of " +
                    "${sequence.frames.size}",
            )
        }
        return RegistrationOutcome.Values(fwhm)
    }

    /**
     * The cut at rank [i] (1-based): the midpoint between the value at that rank
     * and the first larger value after it. `null` when [i] is not below the number
     * of values or no larger value follows.
     */
    fun midpointAtRank(values: List<Double>, i: Int): Double? {
        val sorted = values.sorted()
        // The rank i is expected to be at least 1. When i equals the size, no value follows the
        // kept one.
        if (i >= sorted.size) return null
        val kept = sorted[i - 1]
        // Values equal to the kept one are skipped. For [3,1,2,2] with i=2 the sorted list is
        // [1,2,2,3], so kept=2, the next larger value is 3, and the result is 2.5.
        val dropped = sorted.drop(i).firstOrNull { it > kept } ?: return null
        return (kept + dropped) / 2.0
    }
}
