package com.taldarix.nightfront.processing

/** Search strategy, identified by a stable [id] and shown with a [label]. */
enum class SearchMode(val id: String, val label: String) {
    /**
     * The id strings are matched by fromId, so renaming one sends stored values to the fallback.
     */
    SINGLE_BEST("single-best", "Single best frame"),
    INTEGRATION_BEST_FRAMES("integration-best", "Integration of best frames"),
    ;

    /**
     * A null or unknown id never fails; it yields INTEGRATION_BEST_FRAMES.
     */
    companion object {
        /** Looks up a mode by [id], falling back to [INTEGRATION_BEST_FRAMES]. */
        fun fromId(id: String?): SearchMode = entries.firstOrNull { it.id == id } ?: INTEGRATION_BEST_FRAMES
    }
}
