package com.taldarix.nightfront.ui

/**
 * The texts shown for the planning switches, kept in one place so every
 * banner and hint uses the same words.
 */
object PlanningMessages {
    /**
     * The hover hint of a planning switch. [what] names the equipment; [on]
     * tells whether it is currently switched off for planning, in which case
     * the hint offers switching it back on.
     */
    fun toggleHint(what: String, on: Boolean): String =
        if (on) "$what is off for planning. Click to switch it back on (saves the config)"
        else "Click to switch $what off for planning (saves the config)"

    /**
     * One sentence listing everything that is switched off for planning.
     * Null when nothing is switched off.
     */
    fun offSummary(offNames: List<String>): String? = offNames.takeIf(List<String>::isNotEmpty)
        ?.joinToString(prefix = "", separator = ", ", postfix = " off for planning")

    /** The prompt for switching [what] off for planning. */
    fun switchOffPrompt(what: String): String = "Switch $what off for planning"

    /** The hint of a chip whose [role] is switched off for planning. */
    fun offChipHint(role: String): String = "$role is off for planning (switch it on from its chip)"

    /**
     * Says which switched-off items a plan uses, in singular or plural form.
     * Null when the list is empty.
     */
    fun usesSwitchedOffList(names: List<String>): String? = when (names.size) {
        // An empty list yields null, so callers have no sentence to show.
        0 -> null
        // One name takes the singular "which is". Two or more names use the plural: all but the
        // last are joined by commas and the last by "and", with no comma before "and". For
        // example, [L, R, G] gives "This plan uses L, R and G, which are switched off."
        1 -> "This plan uses ${names[0]}, which is switched off."
        else -> "This plan uses ${names.dropLast(1).joinToString(", ")} and ${names.last()}, which are switched off."
    }

    /** No filter of the given name exists on this system. */
    fun noFilterNamed(name: String): String =
        "There is no filter named \"$name\" on this imaging system. Nothing was changed."

    /** The config could not be read to check it for changes, so nothing was written. */
    fun readFailure(display: String, why: String?): String =
        "$display could not be read to check it for changes ($why). Nothing was changed."

    /** Asks the user to reload from disk before switching the filter again. */
    fun reloadAfterFailure(display: String): String =
        "$display Nothing was changed. Reload from disk (Targets page), then switch the filter again."

    /**
     * The config could not be saved, so the switch was not thrown. [preceding]
     * selects whether the message speaks of switching on or off.
     */
    fun saveFailure(display: String, why: String?, what: String, preceding: Boolean): String =
        if (preceding) "$display could NOT be saved ($why), so $what was not switched on."
        else "$display could NOT be saved ($why), so $what was not switched off."

    /** The switch only took effect in this session, since the config has never been saved. */
    fun sessionOnly(what: String, on: Boolean): String =
        "$what switched ${if (on) "on" else "off"} in this session only: this config has never been saved. " +
            "Save it so the rig plans the same way."

    /** The note on a reservation whose filter is switched off for planning. */
    fun reservedFilterOff(display: String): String =
        "Its filter $display is switched off for planning: the window stays reserved, " +
            "but switch $display on or change the reservation's filter before it is imaged."
}
