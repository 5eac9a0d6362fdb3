package com.taldarix.nightfront.ui

/**
 * The Move feature's user-facing wording.
 */
internal object MoveMessages {
    /** The line listing the data locations found here. */
    fun hereList(dataLocations: List<String>): String = "Here: ${dataLocations.joinToString(", ")}."

    /** The gallery checkbox's label, with the size when known. */
    fun galleryLabel(size: String?): String = "Include the gallery${size?.let { " ($it)" } ?: ""}"

    /** The configurations checkbox's label, with the size when known. */
    fun configsLabel(size: String?): String = "Include copies of the configs${size?.let { " ($it)" } ?: ""}"

    /** The warning shown when the export folder holds files only up to 4 GB. */
    fun exportFolderWarning(hint: String): String =
        "\u26a0\ufe0f The export folder is $hint, which holds files up to 4 GB; the gallery may not fit."

    /**
     * A null file name drops the backup sentence. importApplied("prefs.bak") gives "...was
     * applied. Your previous preferences are in prefs.bak."
     */
    fun importApplied(previousSettingsFileName: String?): String {
        val backup =
            previousSettingsFileName?.let {
                " Your previous preferences are in $it."
            } ?: ""
        // The backup text starts with its own space, so it joins straight after the period.
        return "The import from another computer was applied.$backup"
    }

    fun importStillWaiting(reason: String): String =
        "The import from another computer is still waiting ($reason). " +
            "Restart NightFront to try again."

    /**
     * stepLabel(2, 3) gives "Step 2 of 3". Neither number is range-checked.
     */
    fun stepLabel(step: Int, total: Int): String = "Step $step of $total"

    /**
     * The error sits before a closing period, so an error that ends in a period reads with two.
     */
    fun preferencesNotSaved(error: String): String =
        "\u26a0\ufe0f The preferences were not saved for the next launch: $error."

    fun blinkDraftsExist(label: String): String =
        "Blink drafts for $label already exist here."

    fun siteDiffers(path: String): String =
        "The site $path differs here."

    /**
     * The if is the right operand of +, giving for example "Not found on this computer. Say where
     * it is now, or Skip."
     */
    fun notFoundMessage(offersRestore: Boolean): String =
        "Not found on this computer. Say where it is now" +
            if (offersRestore) ", or choose Restore for a copy." else ", or Skip."

    /** The note on what the other computer had. */
    fun otherComputerNote(raw: String): String = "On the other computer: $raw"

    /** The settings for which the bundle wins. */
    fun winsList(names: List<String>): String =
        "The bundle wins only for: ${names.joinToString(", ")}."

    /** The exported-from note; a missing host name reads as "another computer". */
    fun exportedFromNote(hostname: String?, version: String, exportedAtIso: String?): String {
        val who = hostname ?: "another computer"
        // The first ten characters are the date part of an ISO-8601 timestamp. A null timestamp
        // drops the " on ..." part.
        val stamp = exportedAtIso?.let { " on ${it.take(10)}" } ?: ""
        return "Exported from $who by NightFront $version$stamp."
    }

    /** The success line once the bundle is written. */
    fun wroteMessage(fileName: String, size: String): String =
        "Wrote $fileName ($size). Both computers keep working."
}
