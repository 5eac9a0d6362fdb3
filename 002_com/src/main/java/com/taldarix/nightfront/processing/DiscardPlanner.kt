package com.taldarix.nightfront.processing

import java.nio.file.Path

/**
 * Decides which discarded copies and run folders may be removed for one owning project. Only data
 * whose record matches the owner is taken; unfinished runs and anything that cannot be attributed
 * are left.
 *
 * Pure: all I/O is done by the caller and handed in as plain values, so the decision logic is
 * testable on its own.
 */
object DiscardPlanner {

    /** Identity of the owning project: its id, and every name it has used. */
    data class ProjectOwner(val projectId: String?, val names: Set<String>) {
        /**
         * Matches by project id when both sides carry one; otherwise by any name the project has
         * used, ignoring case.
         */
        fun matches(recordedProjectId: String?, recordedProjectFolder: String?): Boolean {
            // The id comparison is final when both sides carry one, even if a name would also
            // match.
            if (recordedProjectId != null && projectId != null) {
                // Identity settles it: a different id is a different project, full stop.
                return recordedProjectId.equals(projectId, ignoreCase = true)
            }
            // No identity to compare, so ownership can only be inferred from names.
            if (recordedProjectFolder == null) {
                // With no recorded name and no id pair to compare, nothing can prove ownership.
                return false
            }
            return names.any { it.equals(recordedProjectFolder, ignoreCase = true) }
        }
    }

    /** One stamped folder: its path, its manifest, and the files found in it. */
    data class StampFolder(
        val path: Path,
        /** Null when the manifest is missing or unreadable -- its files cannot be attributed. */
        val manifest: DiscardManifest?,
        /** Size of every file found in the folder, by name. */
        val fileSizes: Map<String, Long>,
        /** The folder could not be listed at all, so nothing in it was touched. */
        val unreadable: Boolean,
    )

    /** One dated run folder, and whether anything in it has not finished. */
    data class RunDirectory(
        val path: Path,
        /** The folder name as it was recorded. */
        val owner: String?,
        val sizeBytes: Long,
        /** True while the run is still going, or when it ended without finishing. */
        val unfinished: Boolean,
        /** The project identity recorded for the folder; null when none was recorded. */
        val ownerId: String?,
    )

    data class DiscardPlan(
        val discardedCopies: List<PlanItem> = emptyList(),
        val runDirectories: List<PlanItem> = emptyList(),
        /** Why things were left untouched. */
        val refusals: List<String> = emptyList(),
        /** Files whose owning project could not be established. */
        val unattributable: Int = 0,
    ) {
        fun totalSizeBytes(): Long =
            discardedCopies.sumOf { it.sizeBytes } + runDirectories.sumOf { it.sizeBytes }

        fun isEmpty(): Boolean = discardedCopies.isEmpty() && runDirectories.isEmpty()

        fun summary(): String = buildString {
            append("${discardedCopies.size} discarded copy(ies) and ${runDirectories.size} run folder(s)")
            // Decimal gigabytes, so 1_500_000_000 bytes reads as "1.50 GB". The separator follows
            // the default locale.
            append(" — ${"%.2f".format(totalSizeBytes() / 1_000_000_000.0)} GB")
            if (unattributable > 0) append("; $unattributable older file(s) left because nothing recorded what they belonged to")
            if (refusals.isNotEmpty()) append("; ${refusals.size} location(s) could not be read and were left")
        }
    }

    data class PlanItem(val path: Path, val sizeBytes: Long)

    fun plan(
        owner: ProjectOwner,
        stampFolders: List<StampFolder>,
        runDirectories: List<RunDirectory>,
        unreadableLocations: List<String>,
    ): DiscardPlan {
        val copies = mutableListOf<PlanItem>()
        val runs = mutableListOf<PlanItem>()
        val refusals = mutableListOf<String>()
        var unattributable = 0

        /**
         * Unreadable locations come first in the refusals, before any folder or run messages.
         */
        unreadableLocations.mapTo(refusals) { "$it could not be read, so nothing under it was touched" }

        for (folder in stampFolders) {
            if (folder.unreadable) {
                refusals += "${folder.path.fileName}: it could not be listed, so nothing in it was touched"
                continue
            }
            val manifest = folder.manifest
            if (manifest == null) {
                refusals += "${folder.path.fileName}: its record could not be read, so nothing in it was touched"
                continue
            }
            // If two records share a file name, associateBy keeps the later one.
            val byName = manifest.files.associateBy { it.fileName }
            // Only files present on disk are walked. A record whose file is gone adds nothing, and
            // a file with no record counts as unattributable rather than as someone else's.
            for ((name, size) in folder.fileSizes) {
                val record = byName[name]
                if (record == null) {
                    // A copy with no record cannot be attributed to anyone, so it is left.
                    unattributable++
                    continue
                }
                // Records that carry neither an id nor a name prove nothing: leave them.
                val hasIdentity = record.projectId != null || record.projectFolder != null
                // A record owned by another project is skipped silently. It is neither counted nor
                // listed as a refusal.
                if (!hasIdentity || !owner.matches(record.projectId, record.projectFolder)) {
                    continue
                }
                copies += PlanItem(folder.path.resolve(name), size)
            }
        }

        for (run in runDirectories) {
            // A directory carrying no record of its owner cannot be attributed to anyone, so it is
            // left rather than guessed at.
            val named = run.ownerId != null || run.owner != null
            when {
                // A run with neither an id nor a name is left with no refusal and no count.
                !named -> Unit
                !owner.matches(run.ownerId, run.owner) -> Unit
                // Only runs already shown to belong to the owner get a refusal line, so another
                // project's unfinished runs are skipped without any message.
                run.unfinished -> refusals += "${run.path.fileName}: still running, or ended without finishing — left alone"
                else -> runs += PlanItem(run.path, run.sizeBytes)
            }
        }

        return DiscardPlan(copies, runs, refusals, unattributable)
    }
}
