package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlin.io.path.extension

/**
 * Carries out a blink's verdicts by moving the blinked frames out of the Inbox.
 *
 * Accepted frames go into the folder resolved for their object name; rejected frames go one level
 * deeper, into a folder named after the rig's ignored-folder name. Rejects are not deleted: each
 * gets a blink record in the folder it lands in. Moves stay inside the project.
 */
object InboxMover {

    /** One Inbox frame that is currently shown in the surface and awaiting judgment. */
    data class InboxFrame(
        val path: Path,
        /** The frame's declared object name, used to pick its filing folder. */
        val objectName: String?,
    )

    enum class Verdict { ACCEPTED, REJECTED }

    /** One pending move. The verdict travels with it because the destination depends on it. */
    data class Move(
        val source: Path,
        val destination: Path,
        val verdict: Verdict,
    )

    /**
     * The plan for a commit, split three ways:
     *
     * - [accepted] — frames to file into their filing folder;
     * - [rejected] — frames to file into the ignored folder (get a blink rejection record);
     * - [notShown] — Inbox files with no shown frame behind them; they stay where they are.
     *
     * A refused commit (no ignored-folder name on the rig) is only a reason: without a name, a
     * "rejected" file has nowhere it would not be scanned, so nothing is moved.
     */
    sealed interface CommitOutcome {
        data class Commit(
            val accepted: List<Move>,
            val rejected: List<Move>,
            val notShown: List<Path>,
        ) : CommitOutcome {
            val allMoves: List<Move> get() = accepted + rejected
        }

        data class Refused(val reason: String) : CommitOutcome
    }

    /**
     * Partitions the current Inbox against the judgments rendered this blink.
     *
     * [inbox] is re-listed, so the commit looks at what is actually there now. [verdicts] maps
     * frame paths to the blink's call (a frame without one counts as accepted); an Inbox file
     * with no matching entry in [frames] is always [CommitOutcome.Commit.notShown].
     *
     * [folderFor] maps a frame's declared object name to the folder name handed to
     * [CalibrationPlanner.resolveDestination].
     */
    fun partition(
        inbox: Path,
        frames: List<InboxFrame>,
        verdicts: Map<Path, Verdict>,
        ignoredFolderName: String?,
        destinationRoot: Path,
        nested: Boolean,
        folderFor: (String?) -> String,
    ): CommitOutcome {
        // A name that is blank or only whitespace counts as missing and refuses the commit.
        val ignored = ignoredFolderName?.trim()?.takeIf { it.isNotEmpty() }
            ?: return CommitOutcome.Refused(
                "this rig states no ignored folder name, so a rejected frame would still be " +
                    "scanned — set one in Processing › Settings › Rig first",
            )

        // Normalized keys keep us robust against any non-canonical path the surface hands us.
        val frameByPath = frames.associateBy { it.path.normalize() }
        val accepted = ArrayList<Move>()
        val rejected = ArrayList<Move>()
        val notShown = ArrayList<Path>()

        for (source in listInboxFiles(inbox)) {
            val frame = frameByPath[source.normalize()]
            val verdictName = source.fileName?.toString()
            // A file is only moved when the surface showed it. Anything else, including a path
            // with no file name, stays in the Inbox and is counted as not shown.
            if (frame == null || verdictName == null) {
                notShown.add(source)
                continue
            }
            // A normalized key is tried first, then the raw path. A frame with no verdict under
            // either key is filed as accepted, not left behind.
            val verdict = verdicts[source.normalize()] ?: verdicts[source] ?: Verdict.ACCEPTED
            val destinationFile = destinationRoot.resolve(verdictName)
            // The result is used as a folder, and the frame's own file name is appended to it. A
            // rejected frame goes into the same folder plus one extra level, e.g.
            // `<filed>/<ignored>/<name>`.
            val filedDestination = CalibrationPlanner2.resolveDestination(
                destinationFile,
                folderFor(frame.objectName),
                destinationRoot,
                nested,
                ignored,
            )
            when (verdict) {
                Verdict.ACCEPTED -> accepted += Move(source, filedDestination.resolve(verdictName), verdict)
                // The filed folder, one level deeper under the rig's ignored folder name.
                Verdict.REJECTED -> rejected += Move(
                    source,
                    filedDestination.resolve(ignored).resolve(verdictName),
                    verdict,
                )
            }
        }

        // Sorting by source path string keeps the plan and its summary in a stable order, whatever
        // order the verdicts arrived in.
        return CommitOutcome.Commit(
            accepted.sortedWith(compareBy { it.source.toString() }),
            rejected.sortedWith(compareBy { it.source.toString() }),
            notShown.sorted(),
        )
    }

    /**
     * Supported regular files anywhere under [inbox], skipping those inside dot-prefixed
     * (hidden) folders, sorted by path. A missing or unreadable Inbox lists as empty.
     */
    private fun listInboxFiles(inbox: Path): List<Path> {
        if (!Files.isDirectory(inbox)) return emptyList()
        // Any error while walking the tree makes the whole listing empty rather than partial. That
        // leaves every frame in place.
        return runCatching {
            Files.walk(inbox).use { stream ->
                stream
                    .filter { Files.isRegularFile(it) && it.extension.lowercase() in ScanConstants.supportedExtensions() }
                    .filter { !isInHiddenFolder(it, inbox) }
                    .toList()
            }
        }.getOrDefault(emptyList<Path>()).sortedWith(compareBy { it.toString() })
    }

    /** True when any folder between [file] and [root] (exclusive) has a dot-prefixed name. */
    private fun isInHiddenFolder(file: Path, root: Path): Boolean {
        var parent = file.parent
        // The walk stops at the Inbox root, so a dot-prefixed Inbox folder does not hide its own
        // files. The `startsWith` check ends the loop for a path outside the root.
        while (parent != null && parent != root && parent.startsWith(root)) {
            if ((parent.fileName?.toString() ?: "").startsWith(".")) return true
            parent = parent.parent
        }
        return false
    }

    data class CommitResult(
        val accepted: List<Path>,
        val rejected: List<Path>,
        val notShown: Int,
        val failures: List<String>,
    )

    /**
     * Moves every pending file out of the Inbox and records what happened.
     *
     * Only files that actually left the Inbox are reported as accepted or rejected. Each rejected
     * file gets a blink record written into the folder holding it after the move. A failed move
     * or record becomes one [CommitResult.failures] line instead of an exception.
     */
    fun commit(
        outcome: CommitOutcome.Commit,
        recordedAt: Instant,
        transfer: FileTransfer,
    ): CommitResult {
        val accepted = mutableListOf<Path>()
        val rejected = mutableListOf<Path>()
        val failures = mutableListOf<String>()
        // One stamp for the whole commit, shared by every rejection record.
        val stamp = BlinkRejectionStore.formatInstant(recordedAt)
        /**
         * Accepted moves run before rejected ones. A failure on one file skips only that file.
         */
        for (move in outcome.allMoves) {
            val placed = try {
                // The placed path may differ from the planned destination, so everything reported
                // after this point uses the placed path.
                copyToUniquePath(move.source, move.destination, transfer)
            } catch (e: Exception) {
                failures += "${move.source.fileName}: could not be moved out of the Inbox " +
                    "(${e.message ?: e::class.simpleName}) — it was left where it is"
                continue
            }
            when (move.verdict) {
                Verdict.ACCEPTED -> accepted.add(placed)
                Verdict.REJECTED -> {
                    rejected.add(placed)
                    // The record goes into the folder the file actually landed in, so it sits next
                    // to the rejected frame.
                    val folder = placed.parent
                    if (folder == null) {
                        failures += "${placed.fileName}: rejected, but its folder could not be " +
                            "named, so no blink record was written"
                    } else {
                        BlinkRejectionStore.recordRejection(
                            folder,
                            BlinkRejection(placed.fileName.toString(), stamp),
                        )?.let { failures += it }
                    }
                }
            }
        }
        /**
         * Not-shown files were never touched, so only their count is reported.
         */
        return CommitResult(accepted, rejected, outcome.notShown.size, failures)
    }

    /** Runs [commit] through [runner], which decides where the work executes. */
    suspend fun commitSuspend(
        outcome: CommitOutcome.Commit,
        recordedAt: Instant = Instant.now(),
        transfer: FileTransfer = FileTransfer(),
        runner: suspend (suspend () -> CommitResult) -> CommitResult,
    ): CommitResult =
        runner { commit(outcome, recordedAt, transfer) }

    /**
     * The post-commit surface summary: where things went, counted per destination folder.
     * Returns one entry per summary line, body first, footnote last; [summaryText] joins them.
     */
    fun summaryLines(outcome: CommitOutcome.Commit, destinationRoot: Path): List<String> {
        // This counts planned moves, not moves that succeeded, because the summary is built from
        // the plan.
        val total = outcome.accepted.size + outcome.rejected.size
        return buildList {
            add(describeGroup(outcome.accepted, "accepted", destinationRoot))
            add(describeGroup(outcome.rejected, "rejected", destinationRoot))
            if (outcome.notShown.isNotEmpty()) {
                val count = outcome.notShown.size
                add(
                    "$count not shown in this blink  →  left in Inbox\\ — blink again to " +
                        "look at ${if (count == 1) "it" else "them"}, or the next Organize moves " +
                        "${if (count == 1) "it" else "them"} to Originals\\ unblinked",
                )
            }
            add(
                "Moves $total ${if (total == 1) "file" else "files"} inside the project, then " +
                    "rescans. Nothing is deleted.",
            )
        }
    }

    fun summaryText(outcome: CommitOutcome.Commit, destinationRoot: Path): String {
        val lines = summaryLines(outcome, destinationRoot)
        // The footnote is always the last line and is set off by a blank line. There are always at
        // least three lines, so `last()` cannot fail.
        return lines.dropLast(1).joinToString("\n") + "\n\n" + lines.last()
    }

    private fun describeGroup(moves: List<Move>, word: String, root: Path): String {
        if (moves.isEmpty()) return "0 $word"
        val byFolder = moves.groupBy { folderLabel(it.destination, root) }
        // With one destination folder, the folder is named without a count. With several, each
        // gets one, e.g. `A\  ×2   ·   B\  ×1`.
        val where = if (byFolder.size == 1) {
            byFolder.keys.first()
        } else {
            byFolder.entries.joinToString("   ·   ") { "${it.key}  ×${it.value.size}" }
        }
        return "${moves.size} $word  →  $where"
    }

    /** "MILKYWAY\lights\" — project-root-relative for display, trailing separator as a folder. */
    private fun folderLabel(destination: Path, root: Path): String {
        val folder = destination.parent ?: return destination.toString()
        val absoluteRoot = root.toAbsolutePath().normalize()
        val absoluteFolder = folder.toAbsolutePath().normalize()
        // A folder outside the root is shown as its full path instead of a relative one.
        if (!absoluteFolder.startsWith(absoluteRoot)) return "$folder\\"
        val relative = absoluteRoot.relativize(absoluteFolder)
        if (relative.nameCount == 0) return ".\\"
        return relative.joinToString("\\") { it.toString() } + "\\"
    }
}
