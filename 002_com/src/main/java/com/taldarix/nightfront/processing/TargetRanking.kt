package com.taldarix.nightfront.processing

/**
 * Ranking and folder paths for target rows. [pickBest] picks the best-ranked item; [pathFor] is
 * how a row names its folder; [conflictWarning] words the notice for several targets mapping to
 * the same one.
 *
 * Ranking order:
 *  1. **linked before unlinked** — UNLINKED rows sort last on this key.
 *  2. **indexed before unindexed**.
 *  3. **targets before no-lights rows** — rows with zero lights sort after those with lights.
 *  4. **ACTIVE before PLANNED, then no status, UNLINKED last**.
 *  5. **fuller before sparser** — more lights first.
 *  6. **name order** — case-insensitive.
 *  7. **exact name** — the last tie-break between rows differing only in case.
 */
object TargetRanking {

    /** The ranking facts of one target row: folder state (may be null), whether the row's id is
     *  a key of the index's projects, its light count (0 = no lights), and its name. */
    data class Facts(
        val status: FolderState?,
        val indexed: Boolean,
        val lights: Int,
        val name: String,
    )

    /** Builds the [Facts] of [row]: it is indexed when its id is a key of [index]'s projects. */
    fun factsOf(row: ProjectFolder, index: ProcessingIndex?, maxLights: Int): Facts = Facts(
        status = row.status,
        indexed = row.id?.let { index?.projects?.containsKey(it) } == true,
        lights = maxLights,
        name = row.name,
    )

    /** The ranking order above; min = best. */
    private val ORDER: Comparator<Facts> = compareBy(
        { it.status == FolderState.UNLINKED },
        { !it.indexed },
        { it.lights == 0 },
        { statusRank(it.status) },
        { -it.lights },
        { it.name.lowercase() },
        Facts::name,
    )

    /**
     * The when has no else, so a new FolderState value stops this compiling until it is ranked.
     * UNLINKED rows are already split off by the first key, so rank 3 never decides between rows.
     */
    private fun statusRank(status: FolderState?): Int = when (status) {
        FolderState.ACTIVE -> 0
        FolderState.PLANNED -> 1
        null -> 2
        FolderState.UNLINKED -> 3
    }

    /** The item whose facts rank first (the first one on ties), or null when [items] is empty. */
    fun <T : Any> pickBest(items: Collection<T>, facts: (T) -> Facts): T? =
        items.minWithOrNull(Comparator { a, b -> TargetRanking.ORDER.compare(facts(a), facts(b)) })

    /** A row's path: `FOLDER\name` when the row has a status, else the bare name. */
    fun pathFor(status: FolderState?, name: String): String =
        status?.folderName?.let { "$it\\$name" } ?: name

    /** Conflict-notice sentence naming [othersPaths] as also mapping to the same target.
     *  [selectedPath] is where imported frames go; [isFolderCollision] marks it as this folder
     *  and words which of the targets stops receiving them. */
    fun conflictWarning(
        othersPaths: List<String>,
        selectedPath: String,
        isFolderCollision: Boolean,
    ): String {
        // Keeps the verb in agreement with the number of paths listed.
        val verb = if (othersPaths.size == 1) "also maps" else "also map"
        // The branch order matters: without a folder collision the wording is always "this
        // folder", whatever the count.
        val consequence = when {
            !isFolderCollision -> "this folder silently stops"
            othersPaths.size == 1 -> "the other one silently stops"
            else -> "the others silently stop"
        }
        // Example: isFolderCollision with selectedPath "ACTIVE\M31" reads "go to ACTIVE\M31 (this
        // folder), so the other one silently stops".
        val effective = if (isFolderCollision) "$selectedPath (this folder)" else selectedPath
        return "⚠ ${othersPaths.joinToString(", ")} $verb to this same target. Imported frames " +
            "go to $effective, so $consequence receiving them — merge them into one project."
    }
}
