package com.taldarix.nightfront.processing

/**
 * Whether the saved frame was debayered. The id is the stored form, so it must stay
 * stable; an unknown id reads as [UNDEBAYERED].
 */
enum class Debayering(val id: String, val label: String) {
    /**
     * Ids are stored, so renaming one makes saved frames read back as UNDEBAYERED.
     */
    UNDEBAYERED(id = "undebayered", label = "undebayered"),
    DEBAYERED(id = "debayered", label = "debayered"),
    ;

    companion object {
        fun fromId(id: String): Debayering = entries.firstOrNull { it.id == id } ?: UNDEBAYERED
    }
}
