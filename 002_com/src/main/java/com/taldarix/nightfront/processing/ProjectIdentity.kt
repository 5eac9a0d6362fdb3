package com.taldarix.nightfront.processing

import java.io.IOException
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Gives project folders a stable id, stored in a `.nightfront-project.json`
 * marker inside the folder, so records can stay with a folder when it is
 * renamed. A marker that is not JSON but a bare project id is read as a
 * marker without a mint-time folder name.
 */
object ProjectIdentity {

    @Serializable
    data class Marker(
        val projectId: String,
        val folderNameAtMint: String? = null,
    )

    /** What [readMarker] found in a folder. */
    sealed interface MarkerRead {
        data class Valid(val marker: Marker) : MarkerRead
        data object Absent : MarkerRead
        data class Invalid(val reason: String) : MarkerRead
    }

    /** Why a folder was left without an id. */
    sealed interface FolderProblem {
        data class Unwritable(val reason: String) : FolderProblem
        data object Vanished : FolderProblem
        /** The marker file exists but cannot be read as a project id — it is
         *  left alone and the folder is keyed by its name. */
        data class InvalidMarker(val reason: String) : FolderProblem
    }

    data class Resolution(
        val projectId: String?,
        val folderNameAtMint: String?,
        val problem: FolderProblem? = null,
    )

    private val lenientParser: Json = Json {
        /**
         * Unknown keys are ignored, so markers carrying extra fields still read as valid.
         */
        ignoreUnknownKeys = true
        isLenient = true
    }
    private val encoder: Json = Json {
        prettyPrint = true
        // Writes folderNameAtMint even when it is null, so every written marker has both keys.
        encodeDefaults = true
    }

    fun isValidProjectId(id: String): Boolean = RigIdentity.isRigId(id)

    fun projectFilePath(folder: Path): Path = folder.resolve(".nightfront-project.json")

    fun readMarker(folder: Path): MarkerRead {
        val file = projectFilePath(folder)
        // A file removed after this check makes readString throw, and that is reported as Invalid
        // rather than Absent.
        if (!Files.exists(file)) return MarkerRead.Absent
        val trimmed = try {
            Files.readString(file).trim()
        } catch (e: IOException) {
            return MarkerRead.Invalid("could not be read (${e.message})")
        }
        // A file that is not a JSON marker may still hold a bare project id.
        val marker = runCatching { lenientParser.decodeFromString(Marker.serializer(), trimmed) }.getOrNull()
            ?: trimmed.takeIf { isValidProjectId(it) }?.let { Marker(projectId = it) }
            ?: return MarkerRead.Invalid("holds no project id")
        // An id decoded from JSON has not been validated yet, unlike the bare-id path.
        if (!isValidProjectId(marker.projectId)) {
            return MarkerRead.Invalid("holds \"${marker.projectId}\", which is not a project id")
        }
        // Normalize to lowercase on read, so ids compare in one canonical form.
        val canonical = marker.copy(projectId = marker.projectId.lowercase())
        return MarkerRead.Valid(canonical)
    }

    /**
     * Resolves every project folder and — when [mintMissing] is set — writes
     * a marker into folders that have none, with the lowercased id from
     * [mintName]. Problems are recorded in the [Resolution]; they never fail
     * the call.
     */
    fun resolveFolders(
        folders: List<ProjectFolder>,
        mintMissing: Boolean,
        mintName: () -> String = { UUID.randomUUID().toString() },
    ): Map<ProjectFolder, Resolution> =
        folders.associateWith { folder ->
            when (val read = readMarker(folder.path)) {
                is MarkerRead.Valid -> Resolution(read.marker.projectId, read.marker.folderNameAtMint)
                is MarkerRead.Invalid ->
                    Resolution(null, null, problem = FolderProblem.InvalidMarker(read.reason))
                MarkerRead.Absent -> if (mintMissing) {
                    // Lowercased so the returned id matches what readMarker yields for the same
                    // file on the next scan.
                    val minted = mintName().lowercase()
                    mint(folder, minted)
                } else {
                    // Without minting, the folder simply has no id, and no problem is recorded.
                    Resolution(null, null)
                }
            }
        }

    private fun mint(folder: ProjectFolder, projectId: String): Resolution =
        when (val result = writeMarker(folder.path, Marker(projectId, folder.name))) {
            WriteResult.Created -> Resolution(projectId, folder.name)
            // A marker appeared between read and write — the incumbent
            // wins; re-read it.
            WriteResult.AlreadyThere -> when (val reread = readMarker(folder.path)) {
                is MarkerRead.Valid -> Resolution(reread.marker.projectId, reread.marker.folderNameAtMint)
                is MarkerRead.Invalid ->
                    Resolution(null, null, problem = FolderProblem.InvalidMarker(reread.reason))
                // The incumbent's file vanished between the failed write
                // and the re-read.
                MarkerRead.Absent ->
                    Resolution(null, null, problem = FolderProblem.Vanished)
            }
            // The folder cannot be keyed this scan — report the cause.
            is WriteResult.Failed -> Resolution(null, null, problem = FolderProblem.Unwritable(result.reason))
        }

    /**
     * True when [folder] carries a readable marker whose id equals the
     * folder's own id. A folder with no id has nothing to match.
     */
    fun hasMatchingMarker(folder: ProjectFolder): Boolean {
        val expected = folder.id ?: return false
        val marker = (readMarker(folder.path) as? MarkerRead.Valid)?.marker ?: return false
        // readMarker always yields lowercase ids, so an expected id in any other case never
        // matches.
        return marker.projectId == expected
    }

    /**
     * Operator-facing lines for the folders of [rig] that could not be
     * given an id: one line for all unwritable or vanished folders, and one
     * line per folder whose marker file is invalid.
     */
    fun describeProblems(rig: RigFolder, resolutions: Map<ProjectFolder, Resolution>): List<String> = buildList {
        // Invalid markers are left out here and reported one line per folder below.
        val problems = resolutions.filterValues {
            it.problem is FolderProblem.Unwritable || it.problem == FolderProblem.Vanished
        }
        if (problems.isNotEmpty()) {
            val quoted = problems.keys.map { "\"${it.name}\"" }
            // The first unwritable folder's reason, if any, is shown.
            val reason =
                (problems.values.firstNotNullOfOrNull { (it.problem as? FolderProblem.Unwritable)?.reason }
                    ?.let { " ($it)" }) ?: ""
            add(
                "${rig.name}: ${problems.size} project folder(s) could not be given an id" + reason +
                    " — ${quoted.take(4).joinToString(", ")}" +
                    (if (quoted.size > 4) " and ${quoted.size - 4} more" else "") +
                    ". They stay keyed by their folder names, so renaming one outside NightFront would lose its review, stack and link records. " +
                    "Rescan once the folders can be written to.",
            )
        }
        for ((folder, resolution) in resolutions) {
            val invalid = resolution.problem as? FolderProblem.InvalidMarker ?: continue
            add(
                "${rig.name} / ${folder.name}: its .nightfront-project.json ${invalid.reason}, so it was " +
                    "left alone and the folder is keyed by its name. Delete that file and Rescan to give the folder an id.",
            )
        }
    }

    /**
     * Project ids claimed by more than one folder, one line per id, naming
     * the folders so the operator can give the copy a fresh marker.
     */
    fun describeDuplicateIds(folders: List<ProjectFolder>): List<String> =
        folders.groupBy { it.id }
            .mapNotNull { (id, claimants) ->
                if (id == null || claimants.size < 2) return@mapNotNull null
                // Folders without an id are skipped, since they are keyed by name and cannot
                // collide here.
                val quoted = claimants.joinToString(" and ") { "\"${it.rig.name} / ${it.name}\"" }
                "Project folders $quoted carry the same project id, so NightFront cannot tell them " +
                    "apart. Is one of them a copy of the other? If so, delete .nightfront-project.json from " +
                    "the copy and Rescan to give it its own id — until then they share one set of " +
                    "review, stack and link records."
            }

    /** Best-effort write of a fresh marker; any failure is ignored. */
    fun mintMarker(folder: Path, folderNameAtMint: String) {
        // The result is discarded. If a marker already exists it stays untouched, because
        // writeMarker never overwrites.
        runCatching { writeMarker(folder, Marker(projectId = UUID.randomUUID().toString(), folderNameAtMint = folderNameAtMint)) }
    }

    /** Outcome of [writeMarker]: [AlreadyThere] means another marker was
     *  already in place, [Failed] carries the reason the write failed. */
    sealed interface WriteResult {
        data object Created : WriteResult
        data object AlreadyThere : WriteResult
        data class Failed(val reason: String) : WriteResult
    }

    /**
     * Writes [marker] to the project file with exclusive create, so an
     * existing marker is never overwritten.
     */
    fun writeMarker(folder: Path, marker: Marker): WriteResult =
        try {
            Files.writeString(
                projectFilePath(folder),
                encoder.encodeToString(Marker.serializer(), marker),
                StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE,
            )
            WriteResult.Created
        } catch (e: FileAlreadyExistsException) {
            WriteResult.AlreadyThere
        } catch (e: IOException) {
            // Falls back to the exception's class name when there is no message, so the reason is
            // never empty.
            WriteResult.Failed(e.message ?: e::class.java.simpleName)
        } catch (e: SecurityException) {
            WriteResult.Failed(e.message ?: e::class.java.simpleName)
        }

    /**
     * Finds live folders by the names they are known under: their current
     * name, or the folder name recorded when their id was minted
     * ([namesAtMint], keyed by project id).
     */
    class FolderIndex(
        private val live: List<ProjectFolder>,
        private val namesAtMint: Map<String, String>,
    ) {
        /** The single live folder known under [name], or null when the
         *  match is ambiguous or the folder's id equals [name]. A folder
         *  currently named [name] takes precedence over mint-time names. */
        fun findByName(name: String): ProjectFolder? {
            val real = live.filter { it.name == name }
            if (real.isNotEmpty()) {
                // When some live folder currently bears this name, mint-time names are never
                // consulted, even if that match is ambiguous. A folder without an id, or whose id
                // equals the name, is not returned.
                return real.singleOrNull()?.takeIf { it.id != null && it.id != name }
            }
            val byMintName = live.filter { it.id != null && namesAtMint[it.id] == name }
            return byMintName.singleOrNull()?.takeIf { it.id != name }
        }

        /**
         * The folder's current name, plus its mint-time name when that name
         * still leads back to this same folder.
         */
        fun legacyNames(project: ProjectFolder): Set<String> {
            val names = linkedSetOf(project.name)
            val id = project.id ?: return names
            val nameAtMint = namesAtMint[id] ?: return names
            if (nameAtMint != project.name) {
                // Added only when the mint-time name resolves back to this folder. If another
                // folder now bears that name, it takes precedence and the name is dropped.
                if (findByName(nameAtMint)?.path == project.path) {
                    names.add(nameAtMint)
                }
            }
            return names
        }
    }
}
