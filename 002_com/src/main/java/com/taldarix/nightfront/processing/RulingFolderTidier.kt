/*
 * Plans and then carries out folder merges on disk for rulings that map an outlier object name
 * onto a canonical mosaic panel. planCorrection first refuses to work while intake or inbox flags
 * are set. It then walks the rulings in sorted order and, for each root, lists matching outlier
 * folders and plans one move per file into the panel's folder. A ruling is refused whole when a
 * listing fails or a frame name would collide. The draftKnown map carries each target folder's
 * names from one ruling to the next. applyCorrection takes only the Planned outcomes, copies each
 * file, then sweeps now-empty source folders.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path

/** Plan-then-apply disk correction for ruling targets that drifted into separate folders. */
object RulingFolderTidier {

    data class Context(
        val originalsRoot: Path,
        val calibratedRoot: Path,
        val rulings: ProjectObjectNames,
        val mosaicPanels: List<String>,
        val inboxPending: Boolean = false,
        val intakePending: Boolean = false,
    )

    /**
     * One file relocation, from inside an outlier folder to the same relative path under the
     * canonical folder.
     */
    data class Move(val from: Path, val to: Path)

    sealed interface RulingOutcome

    data class Planned(
        val outlier: String,
        val canonical: String,
        val panel: String,
        val oldFolders: List<Path>,
        val moves: List<Move>,
    ) : RulingOutcome

    data class Refused(val outlier: String, val canonical: String, val reason: String) : RulingOutcome

    /**
     * moved counts successful copies only; leftBehind lists old folders that still exist after the
     * empty-folder sweep.
     */
    data class Result(
        val moved: Int,
        val failures: List<String>,
        val leftBehind: List<Path>,
    )

    sealed interface TidyResult {
        /** Nothing moves while imports or organization are still pending. */
        data class Blocked(val reason: String) : TidyResult
        data class Correction(val outcomes: List<RulingOutcome>) : TidyResult {
            val planned: List<Planned> get() = outcomes.filterIsInstance<Planned>()
            val refused: List<Refused> get() = outcomes.filterIsInstance<Refused>()
            val moves: List<Move> get() = planned.flatMap { it.moves }
            /**
             * True when no ruling was planned, even if some were refused.
             */
            val isNoop: Boolean get() = planned.isEmpty()
        }
    }

    /**
     * listFiles and listNames can be swapped for other listings; a null from either means the path
     * could not be read, which refuses the ruling being planned.
     */
    fun planCorrection(
        context: Context,
        listFiles: (Path) -> List<Path>? = ::regularFilesUnder,
        listNames: (Path) -> List<String>? = FileNameScanner::listFileNames,
    ): TidyResult {
        // While any import or organization is pending, the folders are mid-work, so nothing is tidied.
        if (context.intakePending) {
            return TidyResult.Blocked(
                "The rig's .intake\\ folder still holds files from an import. Finish or discard " +
                    "that import first — tidying folders while one runs would move frames out " +
                    "from under it.",
            )
        }
        if (context.inboxPending) {
            return TidyResult.Blocked(
                "This project still has frames in Inbox\\ that have never been organized into " +
                    "Originals\\. Organize them first, then tidy the folders.",
            )
        }
        val imageRoots = listOf(context.originalsRoot, context.calibratedRoot)
        // Each root is listed once for all rulings, so a null listing here refuses every
        // exact-match ruling that reaches it.
        val rootFileNames = imageRoots.associateWith(listNames)
        // Per target folder, the case-folded image names already on disk plus those planned by
        // earlier accepted rulings.
        val draftKnown = mutableMapOf<Path, MutableSet<String>>()
        val outcomes = mutableListOf<RulingOutcome>()

        // Sorting fixes the order, so for colliding names the alphabetically earlier outlier is
        // planned and the later one is refused.
        for ((outlier, canonical) in context.rulings.mergeInto.toSortedMap()) {
            when (val target = ProjectObjectNames.match(outlier, canonical, context.mosaicPanels)) {
                CopyTarget.Ambiguous -> outcomes += Refused(
                    outlier, canonical,
                    "this ruling merges two panels; files are not moved",
                )
                CopyTarget.IntoUnknown -> outcomes += Refused(
                    outlier, canonical,
                    "\"$canonical\" is not a panel of this mosaic; files are not moved",
                )
                is CopyTarget.Honored, CopyTarget.PanelIntoPanel -> Unit // match never answers these.
                is CopyTarget.ExactMatch -> {
                    val panel = target.name
                    val moves = mutableListOf<Move>()
                    val oldFolders = mutableListOf<Path>()
                    val clashes = mutableSetOf<String>()
                    val rulingKnown = mutableMapOf<Path, MutableSet<String>>()
                    var unreadable: Path? = null
                    folders@ for (root in imageRoots) {
                        // This plain break leaves the roots loop just as break@folders would.
                        val entries = rootFileNames[root] ?: run { unreadable = root; break }
                        val matched = FileNameScanner.findMatchingNames(outlier, entries, context.mosaicPanels)
                        if (matched.isEmpty()) continue
                        // Sorting picks the same folder each run when several entries count as the
                        // same name as the panel.
                        val existing = entries.sorted().firstOrNull { FileNameSanitizer.sameFileName(it, panel) }
                        val target = if (existing != null) root.resolve(existing) else {
                            // When the panel name cannot be sanitized, this root is skipped
                            // silently and its matched folders are neither moved nor recorded.
                            val sanitized = FileNameSanitizer.sanitizeWithFallback(panel) ?: continue
                            root.resolve(sanitized)
                        }
                        // A target already listed for an earlier root or ruling reuses that set
                        // instead of reading the disk again; a missing target lists as empty
                        // through regularFilesUnder.
                        val targetKnown = draftKnown[target] ?: run {
                            val listed = listFiles(target) ?: run { unreadable = target; break@folders }
                            listed.filter { it.isImageFile() }
                                .mapTo(mutableSetOf()) { CaseFolder.normalize(it.fileName.toString()) }
                        }
                        val perRulingKnown = rulingKnown.getOrPut(target) { mutableSetOf() }
                        for (folderName in matched) {
                            val source = root.resolve(folderName)
                            val sourceFiles = listFiles(source) ?: run { unreadable = source; break@folders }
                            val seenInThisFolder = mutableSetOf<String>()
                            for (file in sourceFiles) {
                                if (file.isImageFile()) {
                                    val normalized = CaseFolder.normalize(file.fileName.toString())
                                    // Example: folders "M31a" and "m31 A" both hold
                                    // light_001.fits; the first adds it to perRulingKnown, so the
                                    // second records a clash. Names repeated inside one folder are
                                    // not compared with each other, because seenInThisFolder joins
                                    // only after the loop.
                                    if (normalized in targetKnown || normalized in perRulingKnown) {
                                        clashes += file.fileName.toString()
                                    }
                                    seenInThisFolder += normalized
                                }
                                // Nested files travel with the folder, keeping their relative path
                                // under the canonical target.
                                moves += Move(file, target.resolve(source.relativize(file).toString()))
                            }
                            // Another outlier of this same ruling folds into the same canonical folder,
                            // so it sees these names when policing clashes for the next folder — that
                            // outlier then refuses instead of overwriting first-wins.
                            perRulingKnown += seenInThisFolder
                            oldFolders.add(source)
                        }
                        // The target's listing is remembered only once this root has been read completely.
                        rulingKnown[target] = perRulingKnown
                        // Only the disk listing is stored here; this ruling's own names join
                        // draftKnown only if the ruling ends up planned.
                        draftKnown.putIfAbsent(target, targetKnown)
                    }
                    when {
                        // An unreadable path outranks clashes, and any moves gathered before the
                        // failure are dropped.
                        unreadable != null -> outcomes += Refused(
                            outlier, canonical,
                            "$unreadable could not be read; nothing of this ruling is moved",
                        )
                        // With seven clashes, five names are shown followed by ", …".
                        clashes.isNotEmpty() -> outcomes += Refused(
                            outlier, canonical,
                            "${clashes.size} frame name(s) exist in both \"$outlier\" and \"$panel\": " +
                                clashes.take(5).joinToString(", ") +
                                (if (clashes.size > 5) ", …" else "") +
                                " — rename or remove one of each, then tidy again; nothing of this ruling is moved",
                        )
                        oldFolders.isEmpty() -> Unit // Nothing on disk to tidy for this ruling.
                        else -> {
                            // Fold this ruling's targets into the cross-ruling clash knowledge so a
                            // later ruling refuses instead of last-write-wins against copies planned here.
                            for ((target, known) in rulingKnown) draftKnown.getValue(target) += known
                            outcomes += Planned(outlier, canonical, panel, oldFolders, moves)
                        }
                    }
                }
            }
        }
        return TidyResult.Correction(outcomes)
    }

    /**
     * Each move is tried on its own, so a failure is recorded and the remaining moves still run;
     * nothing already copied is undone.
     */
    fun applyCorrection(correction: TidyResult.Correction, transfer: FileTransfer = FileTransfer()): Result {
        var moved = 0
        val failures = mutableListOf<String>()
        for (planned in correction.planned) {
            for (move in planned.moves) {
                runCatching { copyToUniquePath(move.from, move.to, mode = transfer) }
                    .onSuccess { moved++ }
                    .onFailure { failures += "${move.from.fileName}: ${it.message ?: it::class.simpleName ?: "could not be moved"}" }
            }
        }
        // Each distinct old folder is swept once, and any folder that still exists afterwards is
        // reported.
        val leftBehind = correction.planned
            .flatMap { it.oldFolders }
            .distinct()
            .filter {
                removeEmptyFolders(it)
                Files.exists(it)
            }
        return Result(moved, failures, leftBehind)
    }

    private fun Path.isImageFile(): Boolean =
        fileName.toString().substringAfterLast('.', "").lowercase() in ScanConstants.supportedExtensions()

    fun regularFilesUnder(path: Path): List<Path>? {
        // A missing path counts as an empty folder, not as unreadable.
        if (!Files.exists(path)) return emptyList()
        return runCatching {
            // Walks recursively, so nested files are included; any failure during the walk becomes
            // null.
            Files.walk(path).use { stream -> stream.filter(Files::isRegularFile).toList() }
        }.getOrNull()
    }

    fun removeEmptyFolders(root: Path) {
        if (!Files.isDirectory(root)) return
        runCatching {
            val directories = Files.walk(root).use { stream ->
                stream.filter(Files::isDirectory).toList()
            }
            // Deepest directories are checked first, so for root/a/b with b empty, b is deleted,
            // then a, then root itself.
            for (directory in directories.sortedWith(compareByDescending { it.nameCount })) {
                // A directory that cannot be opened or deleted is skipped and the sweep goes on.
                runCatching {
                    Files.newDirectoryStream(directory).use { entries ->
                        if (!entries.iterator().hasNext()) Files.delete(directory)
                    }
                }
            }
        }
    }
}
