package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Loads the per-rig index files the processing flow acts on and lists each rig's folders, giving up
 * when an index or a rig's folders cannot be read rather than guessing an arrangement it cannot see.
 */
object Calibration {
    /**
     * Each rig's index is loaded and its folders listed in order, primary first. The first rig
     * that fails stops the whole build, so callers get either every listing or none.
     */
    fun buildInput(
        rigs: ServingRigs,
        load: (RigFolder) -> ProcessingIndexLoad = RigIndexStore::load,
    ): ProcessingInput {
        val indexes = mutableMapOf<Path, ProcessingIndex>()
        val listings =
            (listOf(rigs.primary) + rigs.secondaries).map { rig ->
                val loaded = load(rig)
                // A non-null message means the load failed, and its index is then never read.
                loaded.message?.let {
                    // This returns from buildInput itself, out of the inline map, so rigs after
                    // this one are neither loaded nor listed.
                    return ProcessingInput.Unreadable(
                        "${rig.name}'s nightfront-processing.json could not be read ($it), so " +
                            "NightFront cannot tell which folder belongs to which target there and " +
                            "arranges nothing until it can.",
                    )
                }
                // Keyed by normalized path so two spellings of one folder share an entry. A later
                // rig with the same normalized path replaces the earlier rig's index.
                indexes[rig.path.normalize()] = loaded.index
                // Any failure while listing becomes an Unreadable reason. The index already stored
                // above is dropped with the rest of the map.
                try {
                    listRig(rig, loaded.index)
                } catch (e: Exception) {
                    return ProcessingInput.Unreadable(
                        "the folders of ${rig.name} could not be listed (${e.message ?: e.javaClass.simpleName}), " +
                            "so NightFront arranges nothing until they can.",
                    )
                }
            }
        // The primary rig comes first, so its listing is the first one built.
        val primaryIndex = indexes.getValue(rigs.primary.path.normalize())
        // Whether the primary rig is managed is decided from the primary's own folder layout
        // alone.
        return ProcessingInput.Ok(
            FolderScans.Listing(
                primary = listings.first(),
                primaryManaged = SessionFolders.isManagedFolder(
                    rigs.primary.path,
                    primaryIndex.folderLayout,
                ),
                secondaries = listings.drop(1),
            ),
            indexes,
        )
    }

    /** The layout facts of a rig, taken off its loaded index. */
    fun layoutOf(
        rig: RigFolder,
        index: ProcessingIndex,
    ) = InboxRouting.RigLayout(
        rig = rig,
        inboxSubfolder = index.inboxSubfolder,
        folderLayout = index.folderLayout,
        libraryFolder = index.libraryFolder,
        lightsSubfolder = index.lightsSubfolder,
        completedFolder = index.completedFolder,
        ignoredFolderNames = index.ignoredFolderNames,
    )

    /** Every managed project folder a rig serves, its inbox as well as its completed folder. */
    fun listRig(
        rig: RigFolder,
        index: ProcessingIndex,
    ): FolderScans.RigListing {
        val live =
            listEntries(
                rig,
                index.libraryFolder,
                index.completedFolder,
                index.folderLayout,
            )
        val minted = ProjectIdentity.resolveFolders(live, mintMissing = false)
        // A listed folder with no entry in minted keeps a null id.
        val projects = live.map { it.copy(id = minted[it]?.projectId) }

        // The subfolders of the completed target, hidden ones skipped, each with the project id its marker records.
        val completedTarget =
            SessionFolders.resolveTargetPath(rig, index.completedFolder, index.folderLayout)
        // A missing or unresolvable completed target yields an empty list, not an error.
        val completed =
            if (completedTarget != null && Files.isDirectory(completedTarget)) {
                // The stream is drained into a list inside use, which closes it even if filtering
                // throws. A directory stream cannot be iterated after it is closed.
                Files.newDirectoryStream(completedTarget).use { stream ->
                    stream.filter {
                        Files.isDirectory(it) && !it.name.startsWith(".")
                    }.toList()
                }.map { folder ->
                    val stamped = (ProjectIdentity.readMarker(folder) as? ProjectIdentity.MarkerRead.Valid)?.marker
                    ProjectFolder(rig, folder, folder.name, stamped?.projectId)
                }
            } else {
                emptyList()
            }
        // Only minted results with a project id are kept. If two share an id, toMap keeps the
        // later one's name.
        val index2 =
            ProjectIdentity.FolderIndex(
                projects,
                minted.values.mapNotNull { r -> r.projectId?.let { id -> r.folderNameAtMint?.let { id to it } } }.toMap(),
            )
        // Each folder name the index records is resolved to the id of the listed folder of that name.
        val kept =
            index.remapNames { name -> index2.findByName(name)?.id }
        return FolderScans.RigListing(layoutOf(rig, index), projects, kept.index.projects, completed)
    }

    /** The outcome of building the processing input: the listing, or why it could not be built. */
    sealed interface ProcessingInput {
        /** Every rig's index could be read and its folders listed. */
        data class Ok(
            val listing: FolderScans.Listing,
            private val indexes: Map<Path, ProcessingIndex>,
        ) : ProcessingInput

        /** A rig's index or folders could not be read, so nothing is arranged. */
        data class Unreadable(val reason: String) : ProcessingInput
    }

    /** The rigs the input is built for. */
    data class ServingRigs(
        /** The rig listed first. */
        val primary: RigFolder,
        /** The rigs listed after the primary one. */
        val secondaries: List<RigFolder> = emptyList(),
    )
}
