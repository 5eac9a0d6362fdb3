package com.taldarix.nightfront.ui

/**
 * Wording for the browser view's notices, labels and hints.
 */
internal object Notices {
    /**
     * The name is quoted so that empty or space-padded names stay visible in the notice.
     */
    fun filterNotFound(focus: String) = "\"$focus\" is not a filter in this config's filter list."

    /**
     * Only an explicit true hides the notice; false and null (unknown) both ask for the plugin
     * update.
     */
    fun pluginUpdateNotice(transitsDark: Boolean?) = if (transitsDark == true)
        null
    else "Update the rig's NINA plugin first: an older one plans straight through reservations."

    /**
     * The Export Sequence button's notice: null when [active], else what still needs
     * switching on.
     */
    fun exportTransitsNotice(active: Boolean): String? = if (active)
        null
    else "Export Sequence… images through the window until Imaging System › This rig's NINA " +
        "plugin runs transits is on."

    fun exposureOrderNotice(startSec: Int, sec: Int) =
        "The start exposure (${startSec} s) is longer than the max exposure (${sec} s)."

    /**
     * Empty exposures are checked first, so a chosen but empty set still reads as no dark set.
     */
    fun darkSetNotice(exposures: List<Int>, chosen: Boolean) = when {
        exposures.isEmpty() -> "No dark set: choose one on the System page."
        chosen -> "The exposures of this transit's dark set, recorded when reserved."
        else -> "The exposures of this rig's dark set (System page), for any filter."
    }

    /**
     * Observe-only's dark-set hint: null while observe-only is off, else the button's
     * state and the line to show with it (null when there is nothing to say).
     */
    fun darkSetHint(observeOnly: Boolean, complete: Boolean, chosen: Boolean): HintState? =
        if (!observeOnly) null else HintState(complete, chosen, when {
            // Chosen wins over incomplete, so a chosen set never shows the System-page hint; the
            // button's state still follows complete.
            chosen -> "Will use the rig's dark set when you Save."
            !complete -> "The rig's dark set is not complete: finish it on the System page."
            else -> null
        })

    /** What the dark-set hint shows. */
    data class HintState(val buttonEnabled: Boolean, val chosen: Boolean, val line: String?)

    fun exposureNotInDarkSet(sec: Int) = "$sec s is not an exposure in this rig's dark set."

    fun darkSetMismatch(darkSec: Int, binning: Int): String {
        val bin = com.taldarix.nightfront.model.Binning.toTimesLabel(binning)
        return "The dark set's darks are ${com.taldarix.nightfront.model.Binning.toTimesLabel(darkSec)}, " +
            "but transits shoot at $bin: choose $bin darks on the System page."
    }

    /** Label for the default choice; "none" when [title] is null. */
    fun defaultLabel(title: String?) = "Default (${title ?: "none"})"

    fun deleteNotice(focus: ReservationRow) =
        "${focus.id} ${focus.title} will be deleted. Its host stays on your list; " +
            "plans built around it go at the next setup change."

    // Null when nothing changed on disk; else names what was added, edited or deleted there.
    fun changedOnDiskNotice(diff: ReservationOverwriteImpact): String? {
        // A zero total returns null before any count is looked at.
        if (diff.total == 0) return null
        val parts = listOf(
            diff.added.takeIf { it > 0 }?.let { "${reservationCountText(it)} added there ${verbForCount(it)} lost" },
            diff.edited.takeIf { it > 0 }?.let { "${reservationCountText(it)} edited there ${verbForCount(it)} overwritten by this tab's" },
            diff.deleted.takeIf { it > 0 }?.let { "${reservationCountText(it)} deleted there ${if (it == 1) "comes" else "come"} back" },
        ).filterNotNull()
        // Parts join as a list, e.g. 1 added and 2 edited gives "1 reservation added there is lost
        // and 2 reservations edited there are overwritten by this tab's".
        val list = when (parts.size) {
            1 -> parts[0]; 2 -> "${parts[0]} and ${parts[1]}"; else -> "${parts[0]}, ${parts[1]} and ${parts[2]}"
        }
        return "Reservations were changed on disk since this tab loaded the file: $list."
    }

    /**
     * Only exactly 1 is singular; the callers above pass only counts above zero.
     */
    private fun reservationCountText(n: Int) = if (n == 1) "1 reservation" else "$n reservations"

    private fun verbForCount(n: Int) = if (n == 1) "is" else "are"

    // How a typed wall-clock time was read on a night the clocks change.
    fun dstAmbiguousFirst(typed: String, read: String) =
        "$typed happens twice that night; read as the first, $read. Use UTC for the second."

    fun dstAmbiguousSecond(typed: String, read: String) =
        "$typed happens twice that night; kept as the second, $read."

    fun dstSkipped(typed: String, read: String) =
        "$typed is skipped that night (the clocks go forward); read as $read."

    fun darkWindowText(from: String, to: String) = "Dark from $from to $to"

    fun notHonoredNotice(reasons: String) =
        "Not honored: $reasons. It can still be saved, but holds nothing until fixed."

    /**
     * A zero count shows the bare title, never "(0)".
     */
    fun reservationsTitle(count: Int) =
        if (count == 0) "Reservations" else "Reservations ($count)"

    // Display label for a reservation state key; unknown keys show as they are.
    fun stateLabel(state: String) = when (state) {
        "walled" -> "Reserved"
        "infeasible" -> "Not honored"
        "unreadable" -> "Unreadable"
        "off-plan" -> "Not on a planned night"
        else -> state
    }
}
