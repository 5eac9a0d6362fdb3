package com.taldarix.nightfront.processing

/**
 * A parsed Siril `.seq` file: the header's name and counts, the frame lines, and
 * the per-layer weighted FWHM from the registration lines.
 *
 * @property referencePosition 1-based position of the reference frame, if any.
 */
data class SirilSequence(
    val name: String?,
    val declaredFrameCount: Int?,
    val declaredSelectedCount: Int?,
    @Suppress("unused") val referencePosition: Int?,
    val frames: List<SeqFrameEntry>,
    val weightedFwhmByLayer: Map<Int, List<Double>>,
)
