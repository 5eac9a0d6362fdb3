package com.taldarix.nightfront.ui

/** User-facing wording for save outcomes. */
object SaveMessages {
    /** What a Save says when plans could not be written; null when nothing failed. */
    fun saveFailureMessage(plans: Boolean, seasonal: Boolean): String? =
        if (!plans && !seasonal) null else "Plans could not be saved here."

    /** The seasonal-plan failure line. [site] names whose plan it was, and [action] says what
     * proceeding discards. */
    fun seasonalPlanMessage(site: String?, action: PendingAction): String =
        "The seasonal plan${site?.let { " of $it" }.orEmpty()} could not be saved on this " +
            "computer. ${action.doing} discards it."

    /** The close-save alert line. [storeNames] are the stores whose write failed, listed as
     * "a, b and c". */
    fun unsavedPlansMessage(storeNames: List<String>): String {
        // For ["a", "b", "c"] this gives " of a, b and c"; two names give " of a and b".
        val stores = when (storeNames.size) {
            // With no names the line reads "Plans could not be saved on this computer."
            0 -> ""
            1 -> " of " + storeNames.single()
            else -> " of " + storeNames.dropLast(1).joinToString(", ") + " and " + storeNames.last()
        }
        return "Plans$stores could not be saved on this computer. Closing discards them."
    }

    /** What proceeding is about to do, as read in the message. */
    enum class PendingAction(internal val doing: String) {
        /**
         * Each value opens a sentence in seasonalPlanMessage, so it starts with a capital.
         */
        SWITCH("Switching site"),
        RUN("Running again"),
        REMOVE("Removing the site"),
    }
}
