package com.taldarix.nightfront.processing

import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Stable rig identity.
 *
 * A rig folder carries a small marker (`.nightfront-rig-id`) holding its rig
 * id, so that caches and calibration history keyed by the rig survive a rename
 * or move of the folder. The marker is written once and never overwritten;
 * every later reader adopts the id in it.
 */
object RigIdentity {
    /**
     * Anchored 8-4-4-4-12 hex form in either case; braces, a urn prefix or surrounding spaces are
     * rejected.
     */
    private val rigIdPattern =
        Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    fun isRigId(candidate: String): Boolean = rigIdPattern.matches(candidate)

    fun markerFile(rigPath: Path): Path = rigPath.resolve(".nightfront-rig-id")

    /** The rig id and the name the folder had when the id was minted. */
    @Serializable
    data class Marker(
        val rigId: String,
        val folderNameAtMint: String? = null,
    )

    sealed interface RigIdentityResult {
        /** A marker was read. Its rig id has been validated and lowercased. */
        data class Valid(val marker: Marker) : RigIdentityResult
        data object Absent : RigIdentityResult
        data class Invalid(val reason: String) : RigIdentityResult
    }

    sealed interface WriteResult {
        data object Created : WriteResult
        /** Lost a race — another writer's marker is now in place; re-read it. */
        data object AlreadyThere : WriteResult
        /** The folder could not take the marker (read-only volume, …). */
        data class Failed(val reason: String) : WriteResult
    }

    fun readRigId(rigPath: Path): RigIdentityResult {
        val file = markerFile(rigPath)
        if (!Files.exists(file)) return RigIdentityResult.Absent
        val text = try {
            // Trimmed so a bare id followed by a newline still matches the anchored pattern.
            Files.readString(file).trim()
        } catch (e: IOException) {
            return RigIdentityResult.Invalid("could not be read (${e.message})")
        }
        // JSON is tried first; a bare id is not a JSON object, so it falls through to the pattern
        // check.
        val marker = runCatching { lenientJson.decodeFromString(Marker.serializer(), text) }.getOrNull()
            // Tolerate a bare marker holding only the id.
            ?: if (text.matches(rigIdPattern)) Marker(rigId = text) else null
            ?: return RigIdentityResult.Invalid("holds no rig id")
        if (!isRigId(marker.rigId)) {
            return RigIdentityResult.Invalid("holds \"${marker.rigId}\", which is not a rig id")
        }
        // Lowercased so ids written in either case compare equal in usedIds and in duplicate
        // grouping.
        return RigIdentityResult.Valid(marker.copy(rigId = marker.rigId.lowercase()))
    }

    fun writeMarker(rigPath: Path, marker: Marker): WriteResult =
        try {
            // CREATE_NEW makes creation atomic: of two concurrent writers, exactly one gets
            // Created and the other gets AlreadyThere.
            Files.writeString(
                markerFile(rigPath),
                encodingJson.encodeToString(Marker.serializer(), marker),
                StandardOpenOption.CREATE_NEW,   // never overwrite an existing marker
                StandardOpenOption.WRITE,
            )
            WriteResult.Created
        } catch (e: FileAlreadyExistsException) {
            WriteResult.AlreadyThere
        } catch (e: IOException) {
            // FileAlreadyExistsException is an IOException, so it is caught first; otherwise a
            // lost race would be reported as Failed.
            WriteResult.Failed(e.message ?: e.javaClass.simpleName)
        } catch (e: SecurityException) {
            WriteResult.Failed(e.message ?: e.javaClass.simpleName)
        }

    /** The per-rig outcome of [resolveFolders]. */
    data class Resolution(
        /** Null when the folder stays keyed by its name. */
        val rigId: String?,
        /** The folder's name when its id was minted, if known. */
        val folderNameAtMint: String?,
        /** A note for the user, or null. */
        val message: String?,
    )

    /**
     * Settles every rig folder's identity:
     *
     * 1. Valid markers are adopted.
     * 2. Unmarked folders whose index load reported a message stay keyed by
     *    their name. Folders not passing [isAccepted] take the id in their
     *    index, if any. The rest get a marker holding their index id, or a
     *    fresh id from [newId] when the index has none or it is already taken
     *    by another folder.
     * 3. A malformed marker is reported, never replaced; the folder takes the
     *    id in its index if that is a rig id, else it is keyed by its name.
     *    The note is only given for folders passing [isAccepted].
     */
    fun resolveFolders(
        rigFolders: List<Pair<RigFolder, ProcessingIndexLoad>>,
        isAccepted: (RigFolder) -> Boolean = { true },
        newId: () -> String = { UUID.randomUUID().toString() },
    ): Map<RigFolder, Resolution> {
        // Iteration order is the folders settled in the first pass in input order, followed by the
        // unmarked ones.
        val result = LinkedHashMap<RigFolder, Resolution>()
        val awaitingMint = ArrayList<Pair<RigFolder, ProcessingIndexLoad>>()
        for ((rig, load) in rigFolders) {
            when (val read = readRigId(rig.path)) {
                is RigIdentityResult.Valid ->
                    result[rig] = Resolution(read.marker.rigId, read.marker.folderNameAtMint, null)
                is RigIdentityResult.Invalid -> {
                    val indexId = load.index.rigId?.takeIf { isRigId(it) }?.lowercase()
                    result[rig] = Resolution(
                        indexId,
                        null,
                        ("${rig.name}: its .nightfront-rig-id ${read.reason}, so it was left alone and " +
                            (if (indexId != null) "the id in its index was used instead" else "the folder is keyed by its name") +
                            ". Delete that file and Rescan to give the folder an id.").takeIf { isAccepted(rig) },
                    )
                }
                // Minting is deferred until every folder's marker has been read; minting inline
                // could hand out an index id that a later folder's marker already carries.
                RigIdentityResult.Absent -> awaitingMint += rig to load
            }
        }

        // Seeded with every id settled in the first pass, so an unmarked folder never mints an id
        // that a marked folder or a malformed-marker folder already holds, whatever order the
        // folders were listed in.
        val usedIds = result.values.mapNotNullTo(HashSet()) { it.rigId }
        for ((rig, load) in awaitingMint) {
            // A folder whose index load reported a message gets no id and no marker.
            if (load.message != null) {
                // Keyed by its name and nothing is written, whatever id its index holds.
                result[rig] = Resolution(null, null, null)
                continue
            }
            // No marker is written for a folder not passing isAccepted; it only borrows a valid
            // index id.
            if (!isAccepted(rig)) {
                result[rig] = Resolution(
                    load.index.rigId?.takeIf { isRigId(it) }?.lowercase(),
                    null,
                    null,
                )
                continue
            }
            val indexId = load.index.rigId?.takeIf { isRigId(it) }?.lowercase()
            // An id already taken by another folder is not reused; a fresh one is minted instead.
            val fresh = indexId == null || indexId in usedIds
            // Lowercased so it compares equal to ids read back from markers, which are always
            // lowercased.
            val candidate = if (fresh) newId().lowercase() else indexId
            val mint = Resolution(candidate, rig.name, null)
            val resolution = when (val write = writeMarker(
                rig.path,
                Marker(rigId = candidate, folderNameAtMint = rig.name),
            )) {
                is WriteResult.Created -> mint
                // Another writer created the marker first; the id on disk wins.
                is WriteResult.AlreadyThere -> when (val later = readRigId(rig.path)) {
                    is RigIdentityResult.Valid ->
                        Resolution(later.marker.rigId, later.marker.folderNameAtMint, null)
                    is RigIdentityResult.Invalid -> Resolution(
                        null,
                        null,
                        "${rig.name}: its .nightfront-rig-id ${later.reason}, so it was left alone " +
                            "and the folder is keyed by its name.",
                    )
                    // The marker vanished again before it could be read.
                    RigIdentityResult.Absent -> Resolution(
                        null,
                        null,
                        "${rig.name}: its .nightfront-rig-id appeared and vanished while it was " +
                            "being written; the folder is keyed by its name until the next Rescan.",
                    )
                }
                is WriteResult.Failed -> Resolution(
                    // An unused index id is kept; a freshly minted id that could not be
                    // written is discarded and the folder stays keyed by its name.
                    if (fresh) null else candidate,
                    if (fresh) null else rig.name,
                    "${rig.name}: its rig id could not be written into the folder (${write.reason}), so " +
                        (if (fresh) "it is still keyed by its folder name — renaming it would lose its caches " +
                            "and calibration history"
                        else "the id in its index was used for now") + ".",
                )
            }
            // Recorded so later folders in this pass avoid it, including an id adopted from
            // another writer's marker.
            resolution.rigId?.let { usedIds += it }
            result[rig] = resolution
        }
        return result
    }

    data class DuplicateReport(
        val rigNotes: List<String>,
        val projectNotes: List<String>,
    )

    /**
     * Reports rig folders that share a rig id with a folder in [detected]. A
     * group of projects sharing one id, each in a different rig of one such
     * rig group, is only counted in that group's note; every other group of
     * projects sharing an id is passed on to [ProjectIdentity] for its notes.
     */
    fun buildDuplicateReport(
        resolutions: Map<RigFolder, Resolution>,
        htmlProjects: List<ProjectFolder>,
        detected: Set<RigFolder>,
        systemName: String,
    ): DuplicateReport {
        val detectedRigResolutions = resolutions.filterKeys { it in detected }
        val detectedIds = detectedRigResolutions.values.mapNotNullTo(HashSet()) { it.rigId }
        /**
         * Groups include undetected folders that share an id with a detected one. For example,
         * detected A and undetected C with A's id form [A, C]; ids held by one folder only are
         * dropped.
         */
        val groups = resolutions.entries
            .filter { it.value.rigId != null && it.value.rigId in detectedIds }
            .groupBy({ it.value.rigId!! }, { it.key })
            .filterValues { it.size > 1 }
            .values.toList()

        /**
         * Each rig is in at most one group, since groups are split by id.
         */
        val groupOfRig = HashMap<RigFolder, Int>()
        groups.forEachIndexed { index, group -> group.forEach { groupOfRig[it] = index } }

        val projectDuplicates = ArrayList<ProjectFolder>()
        val anchorInheritedCopies = IntArray(groups.size)
        htmlProjects
            .filter { it.id != null }
            .groupBy { it.id!! }
            .values.filter { it.size > 1 }
            .forEach { sharing ->
                val groups2 = sharing.map { groupOfRig[it.rig] }
                // A project group counts toward a rig group only if every project sits in a
                // different rig and all those rigs are in that one group. For example, P1 in rig A
                // and P2 in its copy C counts once for [A, C]; two projects both in A go to
                // ProjectIdentity.
                val inheritor = groups2.first()
                val rigsDistinct = sharing.map { it.rig }.distinct().size == sharing.size
                if (inheritor != null && rigsDistinct && groups2.all { it == inheritor }) {
                    // Projects copied along with their rig folder: counted in
                    // that rig group's note rather than reported on their own.
                    anchorInheritedCopies[inheritor]++
                } else {
                    projectDuplicates += sharing
                }
            }

        /**
         * The system sentence is added only when at least two folders of the group are detected.
         */
        val systemSuffix = { group: List<RigFolder> ->
            val inSystem = group.count { it in detected }
            if (inSystem > 1) {
                " They also both serve imaging system \"$systemName\" ($inSystem rig folder(s) serve it)."
            } else ""
        }
        val rigFolderNotes = groups.mapIndexed { index, group ->
            "Rig folders ${group.joinToString(" and ") { quotedFolderName(it) }} carry the same rig id — " +
                "the second looks like a copy" +
                (if (anchorInheritedCopies[index] > 0) " (${anchorInheritedCopies[index]} of its project folders also share ids with the first)" else "") +
                ", so they share caches, blink drafts and calibration run records." +
                systemSuffix(group) +
                " Delete the copy, or delete .nightfront-rig-id and every " +
                ".nightfront-project.json in it and Rescan, to keep it as a separate rig."
        }
        return DuplicateReport(
            rigNotes = rigFolderNotes,
            projectNotes = ProjectIdentity.describeDuplicateIds(projectDuplicates),
        )
    }

    private fun quotedFolderName(rig: RigFolder): String = "\"${rig.name}\""

    /**
     * Unknown keys are ignored so that a marker carrying extra fields still yields its id.
     */
    private val lenientJson = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * encodeDefaults writes folderNameAtMint even when it is null.
     */
    private val encodingJson = Json { encodeDefaults = true; prettyPrint = true }
}
