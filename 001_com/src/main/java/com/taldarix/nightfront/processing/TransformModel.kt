/*
 * Maps stored identifier strings to registration transform models.
 */
package com.taldarix.nightfront.processing

// Registration transform models with their Siril command tokens.
enum class TransformModel(val id: String, val label: String, val sirilToken: String) {
    SHIFT("shift", "Shift only", "shift"),
    SIMILARITY("similarity", "Similarity", "similarity"),
    AFFINE("affine", "Affine", "affine"),
    HOMOGRAPHY("homography", "Homography", "homography");

    companion object {
        /**
         * A null or unknown id falls back to HOMOGRAPHY rather than failing.
         */
        fun fromId(id: String?): TransformModel = entries.find { it.id == id } ?: HOMOGRAPHY
    }
}
