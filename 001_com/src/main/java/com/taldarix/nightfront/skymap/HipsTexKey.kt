package com.taldarix.nightfront.skymap

/**
 * Identifies one HiPS tile: survey, HEALPix order and NESTED pixel index.
 */
data class HipsTexKey(
    val surveyId: String,
    val order: Int,
    val ipix: Long,
) {
    /** A key with ipix -1 stands for no particular tile. */
    val isInvalid: Boolean get() = ipix == -1L

    /**
     * HEALPix NESTED indices are never negative, so -1 cannot clash with a real tile.
     */
    companion object {
        /** The placeholder key for [surveyId] at order 3, naming no tile. */
        fun forSurvey(surveyId: String) =
            HipsTexKey(surveyId, 3, ipix = -1L)
    }
}
