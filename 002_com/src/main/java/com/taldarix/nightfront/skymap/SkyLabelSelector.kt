package com.taldarix.nightfront.skymap

import com.taldarix.nightfront.discovery.CatalogObject
import com.taldarix.nightfront.discovery.ObjectNameMatcher

/**
 * Helpers for naming sky labels and choosing which of them to show.
 */
internal object SkyLabelSelector {
    data class Box(
        val left: Float,
        val top: Float,
        val right: Float,
        val bottom: Float,
    ) {
        fun intersects(other: Box): Boolean {
            // Strict comparisons, so boxes that only share an edge don't overlap: right 10 against
            // other.left 10 gives false.
            return left < other.right &&
                right > other.left &&
                top < other.bottom &&
                bottom > other.top
        }
    }

    /**
     * Prefers a Messier designation, taken from the object itself or from its identifiers.
     */
    fun resolveDisplayName(catalogObject: CatalogObject): String {
        if (catalogObject.catalog == "M") return catalogObject.designation
        val messier = catalogObject.identifiers.firstOrNull {
            // Each identifier becomes the catalog of a placeholder object so the matcher can test
            // it against "M".
            ObjectNameMatcher.matchesDesignation(
                CatalogObject(
                    designation = it,
                    catalog = it,
                    raDeg = 0.0,
                    decDeg = 0.0,
                    otype = "",
                ),
                "M",
            )
        }
        return messier?.trim() ?: catalogObject.designation
    }

    /**
     * Returns the indices of boxes, in order, that overlap none of the boxes accepted before them.
     */
    fun selectNonOverlapping(
        preferredBoxes: List<Box>,
        maxLabels: Int = 120,
    ): List<Int> {
        val accepted = mutableListOf<Box>()
        val selectedIndices = mutableListOf<Int>()
        // Earlier boxes win, so list order is priority. Once maxLabels are taken the rest are
        // skipped; zero or less yields an empty list.
        preferredBoxes.forEachIndexed { index, box ->
            if (selectedIndices.size >= maxLabels) return@forEachIndexed
            if (accepted.none { it.intersects(box) }) {
                accepted += box
                selectedIndices += index
            }
        }
        return selectedIndices
    }
}
