package com.taldarix.nightfront.processing

/** Frame-registration transformation model. */
enum class TransformType(
    /** Stable identifier. */
    val id: String,
    /** Human-friendly label. */
    val label: String,
    /** Token passed to Siril. */
    val sirilToken: String,
) {
    SHIFT("shift", "Shift only", "shift"),
    SIMILARITY("similarity", "Similarity", "similarity"),
    AFFINE("affine", "Affine", "affine"),
    HOMOGRAPHY("homography", "Homography", "homography");

    /**
     * A null or unknown id falls back to HOMOGRAPHY, so lookup never fails.
     */
    companion object {
        /** Find a [TransformType] by its stable [id], defaulting to [HOMOGRAPHY]. */
        fun findById(id: String?): TransformType = entries.firstOrNull { it.id == id } ?: HOMOGRAPHY
    }
}
