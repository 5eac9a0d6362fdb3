package com.taldarix.nightfront.ui

/** Labels for the active-projects picker and for target names. */
object ProjectLabels {
    /** "Active projects ▾" when all are shown, else "Active projects (shown of total) ▾". */
    fun activeProjectsHeader(shown: Int, total: Int): String =
        if (shown >= total) "Active projects ▾" else "Active projects ($shown of $total) ▾"

    /** A target name with a transit badge. */
    fun transitLabel(name: String, isTransit: Boolean): String =
        if (isTransit) "$name  (transit)" else name
}
