package com.taldarix.nightfront.processing

/**
 * The suggested pre-calibration [master] for a flat group.
 *
 * [byHand] records that [master] came from the user's recorded choice rather
 * than the rules. [notes] carries remarks on a hand-picked master, or the reason
 * a recorded choice was not used.
 */
data class PreCalibration(
    val master: ResolvedMaster?,
    val byHand: Boolean = false,
    val notes: List<String> = emptyList(),
) {
    companion object {
        /** The no-master case. */
        private val None = PreCalibration(master = null)
        /**
         * Every call returns the same instance, with no master, byHand false and no notes.
         */
        fun empty(): PreCalibration = None
    }
}
