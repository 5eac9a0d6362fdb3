package com.taldarix.nightfront.processing

/**
 * Star-matching descriptor mode: polygon descriptors or triangle similarity. Unknown ids fall
 * back to [POLYGONS].
 */
enum class DescriptorMode(val id: String, val label: String, val useTriangles: Boolean) {
    POLYGONS("polygons", "Polygon descriptors", false),
    TRIANGLES("triangles", "Triangle similarity", true);

    companion object {
        /**
         * Null and unrecognised ids resolve to POLYGONS instead of failing.
         */
        fun findById(id: String?) = entries.firstOrNull { it.id == id } ?: POLYGONS
    }
}
