package com.taldarix.nightfront.ui

/**
 * Lookups use equals, so name matches are exact and case-sensitive, and the first occurrence wins.
 */
object ListUtils {
    /**
     * Returns the given set itself when the element is already present. Otherwise it returns a new
     * set with the element added.
     */
    fun withElement(set: Set<ProjectStatus>, element: ProjectStatus): Set<ProjectStatus> =
        if (element in set) set else set + element

    /** [preference] when it is absent from [active], [includePlanned] is set
     *  and it is present in [planned]; otherwise null. */
    fun pickUnfinished(preference: String, active: List<String>, planned: List<String>, includePlanned: Boolean): String? =
        preference.takeIf { indexOfName(active, it) < 0 && includePlanned && indexOfName(planned, it) >= 0 }

    /** Index of [name] in [namesList], or -1 when absent. */
    fun indexOfName(namesList: List<String>, name: String): Int =
        namesList.indexOf(name)

    /**
     * Classifies [contact] by list membership: completed outranks active,
     * which outranks planned. Null when it is in none of them.
     */
    fun statusOf(
        contact: String,
        activeContacts: List<String>,
        plannedContacts: List<String>,
        completedContacts: List<String>,
    ): StayState? = when (contact) {
        in completedContacts -> StayState.COMPLETED
        in activeContacts -> StayState.ACTIVE
        in plannedContacts -> StayState.PLANNED
        else -> null
    }

    /** Index of [text] in [labelTexts], or -1 when absent. */
    fun indexOfLabel(labelTexts: List<String>, text: String): Int =
        labelTexts.indexOf(text)
}
