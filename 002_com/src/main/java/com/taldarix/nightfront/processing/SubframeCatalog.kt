package com.taldarix.nightfront.processing

/** The subframe lines of a night's collections, as the night report reads them. */
object SubframeCatalog {

    /**
     * One collection's header and measurement lines, each keyed by DATE-OBS, plus how many of its
     * lines could not be read.
     */
    data class FlatCollectionSummary(
        val headers: Map<Long, SubHeaderLine> = emptyMap(),
        val measurements: Map<Long, SubMeasuredLine> = emptyMap(),
        val ignored: Int = 0,
    )

    /** The target keys of the known targets, by the object name their frames are logged under. */
    class TargetKeys(private val byObjectName: Map<String, String>) {

        /** [targetId] when it is a known key, else the key of the target named [objectName]. */
        fun keyOf(objectName: String?, targetId: String?): String? =
            targetId?.takeIf { it in byObjectName.values } ?: objectName?.trim()?.let { byObjectName[it] }

        companion object {
            val Empty = TargetKeys(emptyMap())
        }
    }
}
