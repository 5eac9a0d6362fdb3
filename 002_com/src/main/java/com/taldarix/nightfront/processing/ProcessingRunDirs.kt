package com.taldarix.nightfront.processing

import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Resolves the on-disk run directory used by the pipeline:
 * <root>/<folderName>/<yyyyMMdd-HHmmss>.
 */
object ProcessingRunDirs {
    /** Folder for remote jobs under the given path. */
    fun remoteJobsDir(path: Path): Path = path.resolve("remote jobs")

    val timestampFormat: DateTimeFormatter = DateTimeFormatter
        .ofPattern("yyyy-MM-dd HH:mm:ss")
        .withZone(ZoneId.systemDefault())

    /** UNC-style paths (starting with \\ or //) are not local. */
    fun isLocalPath(path: Path): Boolean {
        val text = path.toString()
        // The Kotlin literal "\\\\" is two backslashes.
        return !text.startsWith("\\\\") && !text.startsWith("//")
    }

    fun resolveRunDir(
        rig: RigRunFolders,
        path: Path? = null,
        instant: Instant = Instant.now(),
    ): Path {
        // A supplied local root is used as is; a missing or non-local (UNC) root
        // falls back to the default home runs folder.
        val root = when {
            path != null && isLocalPath(path) -> path
            else -> defaultRunsRoot()
        }
        val runDir = root.resolve(rig.folderName())
        // The sidecar lives in the shared <root>/<folderName> folder, not in a timestamped run
        // folder, so every run of that rig shares one copy.
        if (rig.normalizedRigId() != null) writeRigJson(runDir, rig)
        // Names have one-second resolution in the system zone, so two runs started in the same
        // second resolve to the same folder.
        return runDir.resolve(formatTimestamp(instant))
    }

    /**
     * String-label convenience wrapper for API callers that send a free-text session
     * label instead of a structured [RigRunFolders].
     */
    fun resolveRunDirForLabel(
        label: String,
        path: Path? = null,
        instant: Instant = Instant.now(),
    ): Path {
        return resolveRunDir(
            RigRunFolders(
                rigId = null,
                rigName = label,
            ),
            path = path,
            instant = instant,
        )
    }

    private fun formatTimestamp(instant: Instant): String {
        val formatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
            .withZone(ZoneId.systemDefault())
        return formatter.format(instant)
    }

    private val rigJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Persists a `rig.json` sidecar with the rig id and rig name. Overwrites an
     * existing sidecar only if its content changed.
     */
    private fun writeRigJson(folder: Path, rig: RigRunFolders) {
        val rigId = rig.normalizedRigId() ?: ""
        // Any I/O or encoding failure is swallowed, so resolving the run directory never fails
        // because of the sidecar.
        runCatching {
            val record = RigRunLabel(rigId = rigId, rigName = rig.rigName)
            val content = rigJson.encodeToString(RigRunLabel.serializer(), record)
            val target = folder.resolve("rig.json")
            // An unreadable existing file counts as changed; skipping identical content leaves the
            // file untouched when the rig is unchanged.
            if (Files.exists(target) && runCatching { Files.readString(target) }.getOrNull() == content) {
                return
            }
            Files.createDirectories(folder)
            Files.writeString(target, content)
        }
    }

    /**
     * Records which project owns a run: a plain-text marker with the project name
     * and a JSON sidecar with the name and the validated, lower-cased
     * [projectId] (see [ProjectIdentity]).
     */
    fun writeRunOwner(path: Path, projectName: String?, projectId: String?) {
        // The plain marker is written even for a null name, as an empty file; readRunOwner treats
        // empty text as no owner.
        runCatching {
            Files.createDirectories(path)
            Files.writeString(path.resolve(".nightfront-run-owner"), projectName.orEmpty())
        }

        // JSON sidecar carrying the projectId; skipped when there is nothing to record.
        val id = projectId
            ?.takeIf { ProjectIdentity.isValidProjectId(it) }
            ?.lowercase(Locale.ROOT)
        // A blank name and a missing or invalid id leave no JSON sidecar, only the plain marker.
        if (projectName.isNullOrBlank() && id == null) return
        runCatching {
            // Blank names are stored as null so readRunOwner falls back to the plain marker.
            val record = RunOwnerRecord(projectName = projectName?.takeIf { it.isNotBlank() }, projectId = id)
            Files.writeString(
                path.resolve(".nightfront-run-owner.json"),
                ownerJson.encodeToString(RunOwnerRecord.serializer(), record),
            )
        }
    }

    /**
     * A missing file and a read or parse error both yield null.
     */
    private fun readOwnerRecord(path: Path): RunOwnerRecord? = runCatching {
        val file = path.resolve(".nightfront-run-owner.json")
        if (!Files.exists(file)) null
        else ownerJson.decodeFromString(RunOwnerRecord.serializer(), Files.readString(file))
    }.getOrNull()

    /** The projectId recorded for this run folder, or null when absent or invalid. */
    fun readProjectId(path: Path): String? = readOwnerRecord(path)?.projectId
        ?.takeIf { ProjectIdentity.isValidProjectId(it) }
        ?.lowercase(Locale.ROOT)

    // Project name from the JSON sidecar, else from the plain-text owner marker.
    fun readRunOwner(path: Path): String? =
        readOwnerRecord(path)?.projectName?.trim()?.ifEmpty { null }
            ?: runCatching {
                Files.readString(path.resolve(".nightfront-run-owner")).trim().ifEmpty { null }
            }.getOrNull()

    /** Default root where runs live if no explicit override. */
    fun defaultRunsRoot(): Path =
        Path.of(System.getProperty("user.home"), ".config", "nightfront", "runs")

    /**
     * Candidate run folders for indexing. Returns paths for each plausible
     * <root>/<folderName> where root is one of the local data-path locations or the
     * default ~/.config/nightfront/runs. Callers scan each result for timestamped
     * subdirectories.
     */
    fun candidateRunDirs(rig: RigRunFolders, dataPaths: List<Path>): List<Path> {
        // The default root is always appended last; distinct drops repeats, such as a data path
        // equal to the default root, and keeps first-seen order.
        val roots = dataPaths.filter { isLocalPath(it) } + defaultRunsRoot()
        return roots.flatMap { root ->
            rig.runFolderNames().map { root.resolve(it) }
        }.distinct()
    }

    /** Owner sidecar stored as `.nightfront-run-owner.json`. */
    @Serializable
    private data class RunOwnerRecord(
        val projectName: String? = null,
        val projectId: String? = null,
    )

    private val ownerJson = Json {
        ignoreUnknownKeys = true
        isLenient = true
        /**
         * Null fields are written out explicitly.
         */
        encodeDefaults = true
        prettyPrint = true
    }

    fun sanitizeRigId(raw: String): String = replaceUnsafeChars(raw)

    private fun replaceUnsafeChars(s: String): String {
        val trimmed = s.trim()
        // Blank input maps to "rig", so the result is never empty.
        if (trimmed.isEmpty()) return "rig"
        return trimmed.map { ch ->
            when {
                ch.isLetterOrDigit() -> ch
                // Every other character becomes '_' and length is kept, so "rig 01/a" becomes
                // "rig_01_a"; Unicode letters pass through.
                ch == '-' || ch == '_' || ch == '.' -> ch
                else -> '_'
            }
        }.joinToString("")
    }
}
