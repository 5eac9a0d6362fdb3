package com.taldarix.nightfront.processing

/**
 * Pure planning for a project's disk clean-up. It builds the row list shown on the Disk screen,
 * the cascading select/deselect, and the warnings fired before deleting, with no Android or I/O
 * dependencies.
 */
object CachePlanner {

    /** What kind of data a Disk-screen row represents — drives its styling and its warnings. */
    enum class RowKind {
        /** The only copies of the acquisitions. Deleting is permanent. */
        IRREPLACEABLE,
        /** Derived data whose rebuilding depends on the rig library still holding the masters. */
        REBUILDABLE,
        /** Regenerable data — deleting it loses nothing permanent. */
        REGENERABLE,
        /** Frames rejected during processing, nested under the originals. */
        ALREADY_REJECTED,
        /** Anything unrecognised. */
        OTHER,
    }

    /** One row of the Disk screen's list. Top-level rows mirror the project's top directories;
     *  the rejects row is nested under `Originals\`. */
    data class Row(
        /** Backslash-separated path of the row (`Originals\Rejected`). */
        val name: String,
        /** Size in bytes reported for this row. */
        val sizeBytes: Long,
        val kind: RowKind,
        /** Caveat shown beside the row, if any. */
        val warning: String? = null,
        /** Set on the rejects row. */
        val purge: Boolean = false,
    ) {
        /** True when deleting this row loses nothing permanent. */
        val isRegenerable: Boolean
            get() = kind == RowKind.REGENERABLE || kind == RowKind.ALREADY_REJECTED

        /**
         * The warnings test this on irreplaceable rows. A selected but empty Originals or Inbox,
         * or an Originals whose bytes are all rejects, fires no caveat.
         */
        val hasSize: Boolean
            get() = sizeBytes > 0L
    }

    /**
     * How the rig library currently holds the masters this project's calibration came from — the
     * caveat that distinguishes "safe to clear" from "destroys your only copy". Ordered from least
     * to most severe.
     */
    enum class LibraryStatus {
        /** The masters are present in the library. */
        HOLDS,
        /** The rig library archived the masters; they are restorable only through Library › Archived masters. */
        ARCHIVED,
        /** The library no longer holds them. */
        MISSING,
        /** The library's archive could not be read, so whether it holds them is not known. */
        UNKNOWN;

        /**
         * maxOrNull compares enum ordinals, so severity is exactly the declaration order above.
         * Reordering the constants changes which status wins, and UNKNOWN outranks MISSING.
         */
        companion object {
            /** The most severe of [statuses], or null when the list is empty. */
            fun mostSevere(statuses: List<LibraryStatus>): LibraryStatus? = statuses.maxOrNull()
        }
    }

    /**
     * The caveat shown where a project's masters once were.
     * [status] null means the library's holding is not known yet: describe it as HOLDS does.
     */
    fun describeHolding(status: LibraryStatus?): String = when (status) {
        null, LibraryStatus.HOLDS ->
            "Copies of the rig's masters — rebuildable only while the library still holds them."
        LibraryStatus.ARCHIVED ->
            "Copies of the rig's masters — the library's original is archived."
        LibraryStatus.MISSING ->
            "Copies of the rig's masters — the library no longer holds these."
        LibraryStatus.UNKNOWN ->
            "Copies of the rig's masters — the library's archive could not be read, so whether it still holds the originals is not known."
    }

    /**
     * Build the Disk screen rows for one project: `Originals\` with the `Rejected\` row nested under
     * it, then `Inbox\`, `Calibrated\`, `Calibration\`, then anything unrecognised as [RowKind.OTHER].
     * Top-level sizes are recursive, so [rejectedBytes] is subtracted to report the irreplaceable
     * acquisitions separately from the rejects they contain.
     */
    fun buildRows(
        entries: List<ProcessingEntry>,
        originalsFolder: String = "Originals",
        calibratedFolder: String = "Calibrated",
        calibrationFolder: String = "Calibration",
        rejectedFolder: String? = null,
        rejectedBytes: Long = 0L,
        inboxFolder: String = "Inbox",
        /** How the rig library holds this project's masters — drives `Calibration\`'s caveat. */
        status: LibraryStatus? = null,
    ): List<Row> {
        // Rows keep the order of entries. Only the rejects row is placed by this method, directly
        // after Originals.
        val rows = ArrayList<Row>()
        for (entry in entries) {
            when (entry) {
                // The reader already named the file or folder it could not read — say so plainly
                // instead of dropping the signal from the list.
                is ProcessingEntry.Unreadable ->
                    rows += Row(entry.name, 0L, RowKind.OTHER, entry.reason)
                // `.nightfront-project.json` is the project's own marker — not clearable data, and it
                // must never be offered for deletion. Every other stray file is reported as its own row.
                is ProcessingEntry.LooseFile -> {
                    // This is an exact, case-sensitive match on the marker file's name.
                    if (entry.name != ".nightfront-project.json") {
                        rows += Row(entry.name, entry.sizeBytes, RowKind.OTHER)
                    }
                }
                is ProcessingEntry.Directory -> when {
                    // The first matching branch wins, so if two folder names are equal ignoring
                    // case, the earlier branch decides the row's kind.
                    entry.name.equals(originalsFolder, ignoreCase = true) -> {
                        // Sizes are recursive, so the rejects are taken out of the Originals
                        // total. For example, 10_000 bytes with 2_500 rejected reports 7_500. A
                        // rejectedBytes larger than the folder reports 0, never a negative size.
                        rows += Row(
                            entry.name,
                            (entry.sizeBytes - rejectedBytes).coerceAtLeast(0L),
                            RowKind.IRREPLACEABLE,
                            warning = "Irreplaceable acquisitions.",
                        )
                        // Rejects nest under Originals. Only a row with real bytes is shown.
                        if (rejectedFolder != null && rejectedBytes > 0L) {
                            // The backslash-joined name is what isDescendant uses to nest this row
                            // under Originals.
                            rows += Row(
                                name = "$originalsFolder\\$rejectedFolder",
                                sizeBytes = rejectedBytes,
                                kind = RowKind.ALREADY_REJECTED,
                                warning = "Frames you rejected during processing.",
                                purge = true,
                            )
                        }
                    }
                    entry.name.equals(inboxFolder, ignoreCase = true) -> {
                        // Irreplaceable: acquisitions not yet organized into Originals.
                        rows += Row(entry.name, entry.sizeBytes, RowKind.IRREPLACEABLE,
                            warning = "Irreplaceable acquisitions, not yet organized.")
                    }
                    entry.name.equals(calibratedFolder, ignoreCase = true) -> {
                        rows += Row(entry.name, entry.sizeBytes, RowKind.REGENERABLE)
                    }
                    entry.name.equals(calibrationFolder, ignoreCase = true) -> {
                        // Rebuildable depending on how the rig library holds the masters.
                        val warning =
                            describeHolding(status)
                        rows += Row(entry.name, entry.sizeBytes, RowKind.REBUILDABLE,
                            warning = warning)
                    }
                    // Only the four known top-level folders are recognised — anything else is OTHER.
                    else -> rows += Row(entry.name, entry.sizeBytes, RowKind.OTHER)
                }
            }
        }
        return rows
    }

    /** True when [child] lies under [parent] — anywhere down the chain. */
    fun isDescendant(parent: Row, child: Row): Boolean =
        child.name != parent.name && child.name.startsWith("${parent.name}\\")

    /**
     * Toggle [name] and cascade: selecting a row also selects every descendant of the selection;
     * deselecting a row clears its whole subtree.
     */
    fun toggleSelection(
        rows: List<Row>,
        selected: Set<String>,
        name: String,
        checked: Boolean,
    ): Set<String> {
        if (!checked) {
            // A name with no matching row has no subtree to clear, so only that name is dropped.
            val target = rows.firstOrNull { it.name == name } ?: return selected - name
            return (selected - name) - rows.filter { isDescendant(target, it) }.map { it.name }.toSet()
        }
        // Passing selected + name also re-adds descendants of rows that were already selected.
        // Adding a name that is already present changes nothing.
        return selected + name + collectDescendantNames(rows, selected + name)
    }

    /**
     * Names of every row that is a descendant of some row in [selected] — e.g. selecting
     * Originals yields Originals\Rejected.
     */
    fun collectDescendantNames(rows: List<Row>, selected: Set<String>): Set<String> =
        rows.filter { row -> rows.any { ancestor -> ancestor.name in selected && isDescendant(ancestor, row) } }
            .map { it.name }
            .toSet()

    /**
     * The fired warnings, most severe first. An empty list means no caveat applies to the selection.
     *
     * [status] is the library's known holding of this project's masters. A `Calibration\`-only
     * deletion is harmless while they are held, but destroys the only copy when they are MISSING,
     * and may do so when the library's archive could not be read (UNKNOWN).
     */
    fun buildWarnings(
        rows: List<Row>,
        selected: Set<String>,
        status: LibraryStatus?,
    ): List<String> {
        // This uses hasSize, unlike the other two flags. Calibrated alone counts as regenerable
        // here; the rejects row is ALREADY_REJECTED and is not counted, so Originals plus its
        // rejects still takes the second warning.
        val irreplaceableSelected = rows.any { it.kind == RowKind.IRREPLACEABLE && it.name in selected && it.hasSize }
        val regeneratableSelected = anyOfKindSelected(rows, selected, RowKind.REGENERABLE)
        val rebuildableSelected = anyOfKindSelected(rows, selected, RowKind.REBUILDABLE)
        val out = ArrayList<String>()
        // This and the next condition split on the regenerable flag, so exactly one fires whenever
        // irreplaceable data is selected.
        if (irreplaceableSelected && regeneratableSelected) {
            // The biggest danger, fired first: the originals and the calibrated frames go together.
            out += "You are deleting the originals AND the calibrated frames. Nothing would be left to regenerate from — this removes the project's image data entirely."
        }
        if (irreplaceableSelected && !regeneratableSelected) {
            // With the originals gone the calibrated frames are the only copies left.
            out += "With the originals gone, the calibrated frames become the irreplaceable copy: they can never be re-made. This project could still be stacked, but never reviewed, have a frame rejected, or have its accepted count re-derived."
        }
        // This is excluded when irreplaceable data is selected, because the first warning already
        // covers losing everything.
        if (rebuildableSelected && regeneratableSelected && !irreplaceableSelected) {
            // Re-calibrating needs the masters back first — how depends on the library's holding.
            val recovery = when (status) {
                // A null status is treated as HOLDS, matching describeHolding.
                null, LibraryStatus.HOLDS -> "need those masters back from the rig library first."
                LibraryStatus.ARCHIVED ->
                    "need those masters restored from Library › Archived masters first — the library's original is archived."
                LibraryStatus.MISSING -> "need those masters rebuilt — the library no longer holds them."
                LibraryStatus.UNKNOWN ->
                    "need those masters back from the rig library or its archive — the archive could not be read, so which is not known."
            }
            out += "You are deleting the master copies and the calibrated frames. Re-calibrating would $recovery"
        }
        // Only MISSING and UNKNOWN warn for a Calibration-only deletion. Null, HOLDS and ARCHIVED
        // add nothing. This one and the next can still follow the second warning when Originals is
        // selected without Calibrated.
        if (rebuildableSelected && !regeneratableSelected && status == LibraryStatus.MISSING) {
            out += "You are deleting master copies the library no longer holds — they are the only ones left, so re-calibrating would need them rebuilt."
        }
        if (rebuildableSelected && !regeneratableSelected && status == LibraryStatus.UNKNOWN) {
            out += "You are deleting master copies, and the library's archive could not be read — they may be the only ones left, so re-calibrating could need them rebuilt."
        }
        return out
    }

    /**
     * This checks the exact kind, not Row.isRegenerable, and ignores size.
     */
    private fun anyOfKindSelected(rows: List<Row>, selected: Set<String>, kind: RowKind): Boolean =
        rows.any { it.kind == kind && it.name in selected }
}
