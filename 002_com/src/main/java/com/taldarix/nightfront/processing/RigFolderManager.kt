package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.treestore.TreeStore
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.io.deleteRecursively
import kotlin.io.path.name

/**
 * Renames and creates rig folders on disk, refusing names and renames that NightFront's own
 * rules do not allow.
 */
object RigFolderManager {
    /**
     * Why a folder name was refused, or null when it is acceptable. The rules are NightFront's
     * own, not just the filesystem's: a name that starts with "." disappears from the Projects
     * page, and a sibling whose name differs only by case counts as a collision.
     */
    fun validateName(
        root: Path,
        name: String,
        exclude: Path? = null,
    ): String? {
        val trimmed = name.trim()
        return when {
            trimmed.isEmpty() -> "a rig folder needs a name"
            trimmed.startsWith(".") ->
                "a name starting with \".\" is invisible to the Projects page"
            trimmed == "." || trimmed == ".." -> "that is not a folder name"
            trimmed.endsWith(".") || trimmed.endsWith(" ") ->
                "Windows does not keep a trailing dot or space on a folder name"
            trimmed.any { it in "\\/:*?\"<>|" } ->
                "a rig folder name is one folder name, not a path"
            trimmed.any { it.isISOControl() } -> "a folder name cannot hold control characters"
            else -> findExistingName(root, trimmed, exclude)?.let { existing ->
                "\"$existing\" already exists in the Projects root"
            }
        }
    }

    /** [validateName] against the current root (null root = no folder selected). */
    fun validateNameUnderRoot(
        root: Path?,
        name: String,
        exclude: Path? = null,
    ): String? =
        if (root == null) {
            "Set the Projects root first"
        } else {
            validateName(root, name, exclude)
        }

    /**
     * The existing sibling that [name] collides with (case-insensitively, even when the
     * underlying filesystem happens to be case-sensitive), or null.
     */
    private fun findExistingName(
        root: Path,
        name: String,
        exclude: Path?,
    ): String? =
        runCatching {
            // If the root cannot be listed, no collision is reported, and the later create or move
            // will succeed or fail on its own.
            Files.newDirectoryStream(root).use { entries ->
                entries
                    .firstOrNull { entry ->
                        if (!entry.name.equals(name, ignoreCase = true)) return@firstOrNull false
                        // Excluded by identity, not name: the same folder may be reached through
                        // a different path spelling (case) than the one the caller holds.
                        exclude == null || !isSameFile(entry, exclude)
                    }?.name
            }
        }.getOrNull()

    /**
     * Equal paths skip the filesystem entirely. If Files.isSameFile throws, for example because a
     * path no longer exists, the two are treated as different.
     */
    private fun isSameFile(
        a: Path,
        b: Path,
    ): Boolean =
        a == b ||
            runCatching { Files.isSameFile(a, b) }.getOrDefault(false)

    /**
     * Why renaming [rig] would detach its calibration history and caches, which are keyed by its
     * name until a rig id has been written, or null when a rename is safe in that respect.
     */
    fun renameBlocker(rig: RigFolder): String? {
        // A readable marker settles the question straight away; the index is consulted only when
        // there is no marker at all.
        val markerResult = RigIdentity.readRigId(rig.path)
        if (markerResult is RigIdentity.RigIdentityResult.Valid) return null
        if (markerResult is RigIdentity.RigIdentityResult.Invalid) {
            return "its .nightfront-rig-id ${markerResult.reason}, so NightFront cannot tell " +
                "which caches and calibration records are this folder's. " +
                "Delete that file and Rescan (which writes a rig id), then rename it."
        }
        // No marker at all: look at the stored index, if there is one.
        if (!Files.exists(RigIndexStore.indexFile(rig))) return null // nothing stored to strand
        val loaded = RigIndexStore.load(rig)
        if (loaded.message != null) {
            return "its nightfront-processing.json could not be read (${loaded.message}), so no " +
                "rig id has been written and its calibration history and caches " +
                "are still keyed by its name — renaming it now would detach them. " +
                "Fix or restore the index, Rescan, then rename it."
        }
        // The stored id must be both present and valid; anything else leaves the rig keyed by its
        // name.
        val rigId = loaded.index.rigId
        return if (rigId != null && RigIdentity.isRigId(rigId)) {
            null
        } else {
            "it has no rig id yet, so its calibration history and caches are " +
                "still keyed by its name and renaming it now would detach them. " +
                "Rescan first (which writes the id), then rename it."
        }
    }

    /**
     * Why [rig] cannot be renamed to [newName]: no-op, no parent, an unacceptable name, an
     * unfinished rig id, or a remote job marker. Null when the rename may go ahead.
     */
    fun renameProblem(
        rig: RigFolder,
        newName: String,
    ): String? {
        val trimmed = newName.trim()
        // The comparison is case-sensitive on purpose, so a case-only rename is allowed through.
        if (trimmed == rig.name) return "that is already this folder's name"
        val parent = rig.path.parent ?: return "the rig folder has no parent"
        // Excluding rig.path stops a case-only rename from colliding with the folder's own current
        // name.
        validateName(parent, trimmed, exclude = rig.path)?.let { return it }
        renameBlocker(rig)?.let { return it }
        return RemoteJobMarker.describeBlocker("Renaming ${rig.name}", rig.path)
    }

    /**
     * Rename [rig]'s folder to [newName] in its parent. [renameProblem] runs again here, and the
     * move itself happens while the rig's path is quiesced in [TreeStore].
     */
    fun rename(
        rig: RigFolder,
        newName: String,
    ): FolderResult {
        // The check runs again because the directory may have changed since the caller last
        // validated. For example, a sibling may have been created in the meantime.
        renameProblem(rig, newName)?.let { return FolderResult.Refused(it) }
        val trimmed = newName.trim()
        val parent = rig.path.parent ?: return FolderResult.Refused("the rig folder has no parent")
        val target = parent.resolve(trimmed)
        // A null lease means the rename is refused before anything on disk is touched.
        val quiesceLease =
            TreeStore.quiesce(rig.path)
                ?: return FolderResult.Refused(
                    "NightFront is still publishing its shared data in the background; " +
                        "try again in a moment. Nothing was renamed.",
                )
        // The finally block releases the lease on every path, including refusals and any exception
        // other than IOException or SecurityException.
        return try {
            moveFolder(rig, trimmed, parent, target)
        } finally {
            quiesceLease.release()
        }
    }

    /** The move proper; runs inside the quiesce lease held by [rename]. */
    private fun moveFolder(
        rig: RigFolder,
        trimmed: String,
        parent: Path,
        target: Path,
    ): FolderResult {
        return try {
            // Only a change of letter case reaches this branch, because renameProblem has already
            // refused a name equal to the current one. For example, "rig a" becoming "Rig A".
            if (rig.name.equals(trimmed, ignoreCase = true)) {
                // A case-only rename: on a case-insensitive filesystem the target is the same
                // directory, so the move goes through a unique intermediate name to force a real
                // directory rename.
                val intermediate = parent.resolve(".nf-rename-${UUID.randomUUID()}")
                // The intermediate name starts with ".", which validateName never accepts. So it
                // cannot collide with any rig folder name.
                Files.move(rig.path, intermediate)
                try {
                    Files.move(intermediate, target)
                } catch (e: IOException) {
                    // Best-effort rollback to the original name before reporting the failure.
                    runCatching { Files.move(intermediate, rig.path) }
                    // The failure is rethrown so the outer catch below reports it as Refused,
                    // whether or not the rollback succeeded.
                    throw e
                }
            } else {
                Files.move(rig.path, target)
            }
            // The folder has moved; drop what TreeStore holds for the old path.
            TreeStore.forget(rig.path)
            FolderResult.Done(target)
        } catch (e: IOException) {
            FolderResult.Refused(
                "${rig.name} could not be moved (${e.message ?: e.javaClass.simpleName}) — " +
                    "something probably has a file open inside it; close it and try again. " +
                    "Nothing was renamed.",
            )
        } catch (e: SecurityException) {
            FolderResult.Refused(
                "${rig.name} could not be moved (${e.message ?: "access denied"}). Nothing was renamed.",
            )
        }
    }

    /**
     * Create a new folder [name] under [root] with a fresh rig id, the session subfolders, and
     * [libraryName] when it is not blank.
     */
    fun createFolder(
        root: Path,
        name: String,
        libraryName: String = "Calibration Library",
    ): FolderResult {
        val trimmed = name.trim()
        validateName(root, trimmed)?.let { return FolderResult.Refused(it) }
        val target = root.resolve(trimmed)
        return try {
            // createDirectory, unlike createDirectories, fails when the target already exists.
            // That catches a folder appearing after validateName ran, and the resulting
            // IOException becomes Refused.
            Files.createDirectory(target)
            val rigId = UUID.randomUUID().toString()
            val markerWrite =
                RigIdentity.writeMarker(
                    target,
                    RigIdentity.Marker(rigId, trimmed),
                )
            if (markerWrite is RigIdentity.WriteResult.Failed) {
                // Leave no folder behind that has no rig id.
                runCatching { target.toFile().deleteRecursively() }
                return FolderResult.Refused(
                    "the rig id could not be written into the new folder (${markerWrite.reason}). " +
                        "Nothing was created.",
                )
            }
            // From here on, a failure keeps the new folder and its marker on disk, while the
            // result is still Refused.
            for (session in SessionFolders.folderNames) {
                Files.createDirectories(target.resolve(session))
            }
            // A blank libraryName means no library folder is made; otherwise it is trimmed before
            // use.
            if (libraryName.isNotBlank()) {
                Files.createDirectories(target.resolve(libraryName.trim()))
            }
            FolderResult.Done(target)
        } catch (e: IOException) {
            FolderResult.Refused(
                "the folder could not be created (${e.message ?: e.javaClass.simpleName}).",
            )
        } catch (e: SecurityException) {
            FolderResult.Refused(
                "the folder could not be created (${e.message ?: "access denied"}).",
            )
        }
    }

    /**
     * How many run ledgers in [rig]'s run directories hold forms inside [rig] of which at least
     * one has no record.
     */
    fun countLedgerEntries(
        rig: RigFolder,
        runRoots: RigRunFolders,
        recordedRoots: List<Path>,
    ): Int {
        // This counts ledgers, not forms. Three run directories with gaps in two of them give 2.
        var gaps = 0
        for (rigRoot in ProcessingRunDirs.candidateRunDirs(runRoots, recordedRoots)) {
            // Candidate run directories that do not exist are skipped.
            if (!Files.isDirectory(rigRoot)) continue
            for (runDir in CalibratedFormLedger.listSubdirectories(rigRoot).orEmpty()) {
                val ledger = CalibratedFormLedger.loadLedger(runDir)
                val hasGap =
                    ledger.forms.keys
                        .filter { it.startsWith(rig.path) }
                        .any { !ledger.dateObs.containsKey(it) }
                if (hasGap) gaps++
            }
        }
        return gaps
    }

    /** The outcome of creating or renaming a folder. */
    sealed interface FolderResult {
        /** The action landed; this is the (new) folder path. */
        data class Done(
            val path: Path,
        ) : FolderResult

        /** NightFront's own check refused it, or the filesystem did when the action ran. */
        data class Refused(
            val reason: String,
        ) : FolderResult
    }
}
