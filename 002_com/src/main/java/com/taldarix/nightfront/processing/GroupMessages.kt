package com.taldarix.nightfront.processing

/** User-facing strings for the flat-usage flow. */
object GroupMessages {

    /**
     * For example, ("S", "f.fits", 1) gives "S · f.fits (1 light)", and a count of 0 gives
     * "lights".
     */
    fun formatGroupLabel(setup: String, filename: String, count: Int): String =
        "$setup · $filename ($count light${if (count == 1) "" else "s"})"

    /**
     * The summary for a dialog action: how many groups gained the flat, how many on-disk groups
     * were left alone because they changed since the question was asked, and how many were not
     * written.
     */
    fun buildUsageMessage(
        flatLabel: String,
        wrote: Int,
        changed: Int,
        unwritten: Int,
        unwrittenNames: String?,
    ): String {
        // This part is always present, so a zero count reads "now used by 0 more groups."
        val added = "Flat $flatLabel now used by $wrote more group${if (wrote == 1) "" else "s"}."
        // Each optional part begins with a space so the parts can be concatenated directly, and it
        // is dropped when its count is zero.
        val changedPart = if (changed > 0) {
            " $changed group${if (changed == 1) " changed since the question and was" else "s changed since the question and were"}" +
                " left as ${if (changed == 1) "it is" else "they are"}."
        } else {
            ""
        }
        val unwrittenPart = if (unwritten > 0) {
            " $unwritten group${if (unwritten == 1) "" else "s"} not written" +
                (if (unwrittenNames.isNullOrBlank()) "" else ": $unwrittenNames") + "."
        } else {
            ""
        }
        return added + changedPart + unwrittenPart
    }

    fun buildStillUsedMessage(flat: String, remaining: String): String =
        "$flat is still used by these groups. Switch the ticked ones to $remaining?"
}
