package com.taldarix.nightfront.ui

/**
 * A target move that resets the frames already accepted on it, held until the user confirms:
 * the target, how far it moves and turns, and the accepted time per filter the move resets.
 */
data class ConflictInfo(
    val acquisition: Acquisition,
    val moveDistanceDeg: Double,
    val previousRotationDegrees: Double,
    /** The rotation after the move, or null when the move does not turn the frame. */
    val newRotationDegrees: Double?,
    /** True when the small changes since the accepted counts were last reset add up past the claim. */
    val exceedsRotationClaim: Boolean,
    val totalSeconds: Int,
    /** Accepted seconds by filter name. */
    val perFilter: List<Pair<String, Int>>,
    /** The target the move applies to, and where it goes. */
    val booking: BookingForm,
    val raDeg: Double,
    val decDeg: Double,
    val paDeg: Double,
) {
    data class Acquisition(val targetName: String)
}
