package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.BlinkRejectionStore.ManifestLoadResult as BlinkReadResult
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.LocalDate
import kotlin.io.path.exists
import kotlin.io.path.extension
import kotlin.io.path.fileSize
import kotlin.io.path.isDirectory
import kotlin.io.path.isRegularFile
import kotlin.io.path.name

/**
 * Archives the rejected frames kept in named subfolders of a lights folder,
 * carrying each frame's Blink rejection entry into the archive folder's
 * record.
 */
object FlatArchiver {

    /** Whether [path] is a directory holding flat images directly. */
    fun hasFlatFiles(path: Path): Boolean {
        if (!path.isDirectory()) return false
        return Files.list(path).use { walk ->
            walk.anyMatch { it.isFlatImage() }
        }
    }

    /**
     * Immediate subfolders of [root] whose name matches one of [names]
     * (trimmed, case-insensitive), in name order, each paired with the
     * name it matched.
     */
    fun matchEntryNames(root: Path, names: List<String>): List<Pair<Path, String>> {
        if (!root.isDirectory()) return emptyList()
        // Blank names are dropped, so a list of only blanks matches nothing.
        val wanted = names.map { it.trim() }.filter(String::isNotEmpty)
        if (wanted.isEmpty()) return emptyList()
        return Files.list(root).use { walk ->
            walk.filter { it.isDirectory() }.toList()
        }.sortedBy { it.name }.mapNotNull { dir ->
            val matched = wanted.firstOrNull { it.lowercase() == dir.name.trim().lowercase() }
            matched?.let { dir to it }
        }
    }

    /**
     * What one archive pass did: frames moved, duplicate sources
     * discarded, and the failures to report.
     */
    data class Outcome(
        val moved: Int = 0,
        val discarded: Int = 0,
        val failures: List<String> = emptyList(),
    ) {
        /**
         * Failures keep their order, this outcome's first.
         */
        fun merge(other: Outcome) = Outcome(
            moved + other.moved,
            discarded + other.discarded,
            failures + other.failures,
        )
    }

    /**
     * [archiveFolder] for each of [rejectedNames]'s folders under [source],
     * into the same-named folder under [archiveDir]. Nothing is archived
     * while [source] still holds flat images directly.
     */
    fun archiveRejects(
        source: Path,
        archiveDir: Path,
        rejectedNames: List<String>,
        verify: Boolean,
        onDuplicate: (Path) -> Unit,
        options: FileTransfer = FileTransfer(),
        archivedAt: Instant = Instant.now(),
    ): Outcome {
        val rejectDirs = try {
            // This return leaves archiveRejects entirely, so a folder that still holds flats
            // yields an empty Outcome with no failure.
            if (hasFlatFiles(source)) return Outcome()
            matchEntryNames(source, rejectedNames)
        } catch (error: Exception) {
            val why = error.message ?: error::class.simpleName
            return Outcome(failures = listOf(
                "$source: its rejected flats could not be listed ($why) — " +
                    "they were left in place",
            ))
        }
        var outcome = Outcome()
        for ((rejectDir, name) in rejectDirs) {
            outcome = outcome.merge(
                archiveFolder(
                    rejectDir,
                    archiveDir.resolve(name),
                    verify, onDuplicate, options, archivedAt,
                ),
            )
        }
        return outcome
    }

    /** Whether [name] is a preserved copy of an unreadable blink record. */
    fun isStaleBlinkRecord(name: String): Boolean =
        name.startsWith(".nightfront-blink-rejected.json.") && name.endsWith(".unreadable")

    /**
     * Moves every visible file of [source] into [archiveDir], recording each
     * frame's rejection in the archive's blink record, then moves preserved
     * copies of unreadable records along and deletes [source] if it is left
     * empty.
     *
     * Per-file failures are contained: each move runs under its own guard,
     * so one failing file is reported and the rest still move. Only a folder
     * that cannot be listed, or a source or archive record that cannot be
     * read, fails as a whole.
     *
     * With [verify], a target of the same size discards the source and
     * [onDuplicate] hears of it; otherwise a name collision moves the frame
     * to a unique name.
     */
    private fun archiveFolder(
        source: Path,
        archiveDir: Path,
        verify: Boolean,
        onDuplicate: (Path) -> Unit,
        options: FileTransfer,
        archivedAt: Instant,
    ): Outcome {
        // A missing record still lets the frames move, but no entries are written and no source
        // record is removed.
        val record = when (val read = BlinkRejectionStore.readManifest(source)) {
            // An unreadable source record blocks the pass: the rejected
            // flats stay beside it.
            is BlinkReadResult.Unreadable -> return Outcome(failures = listOf(
                "$source: its blink record could not be read (${read.why}), so " +
                    "its rejected flats were left beside it rather than separated " +
                    "from the record about them — fix or remove that record; the " +
                    "next Build or archive retries it",
            ))
            is BlinkReadResult.Absent -> null
            is BlinkReadResult.Ok -> read.manifest
        }
        // Nothing is moved into an archive whose own record is unreadable.
        if (readRejectedNames(archiveDir) == null) {
            // The record is read a second time just for the reason; if that read no longer finds
            // it unreadable, a generic reason is used.
            val why = (BlinkRejectionStore.readManifest(archiveDir) as? BlinkReadResult.Unreadable)?.why
                ?: "it could not be read"
            return Outcome(failures = listOf(
                "$archiveDir: the archive's blink record could not be read ($why), so " +
                    "the rejected flats in $source were left in place rather than " +
                    "recorded over it — fix or remove that record; the next Build or " +
                    "archive retries it",
            ))
        }
        // If two entries share a file name, the later one wins.
        val rejectionsByName = record?.rejected?.associateBy { it.fileName }.orEmpty()
        // One stamp per folder, for entries that carry none of their own.
        val rejectedAtUtc = BlinkRejectionStore.formatInstant(archivedAt)
        var movedCount = 0
        var discarded = 0
        val errors = ArrayList<String>()
        // Names written to the archive's record in this pass.
        val archiveNames = LinkedHashSet<String>()
        // Names of the frames that left the folder with their entry recorded.
        val sourceNames = LinkedHashSet<String>()
        val (moved, staleRecordCopies) = try {
            val files = Files.list(source).use { walk ->
                walk.filter { it.isRegularFile() }.toList()
            }
            // Visible files are archived; of the dotted ones only preserved
            // copies of unreadable records are carried along.
            files.sortedBy { it.name }
                .filter { it.name != ".nightfront-blink-rejected.json" }
                .partition { !it.name.startsWith(".") }
                .let { (visible, dotted) -> visible to dotted.filter { isStaleBlinkRecord(it.name) } }
        } catch (error: Exception) {
            val why = error.message ?: error::class.simpleName
            return Outcome(failures = listOf(
                "$source: could not be listed ($why) — its rejected flats were " +
                    "left in place; the next Build or archive retries it",
            ))
        }
        for (file in moved) {
            val rejection = rejectionsByName[file.name]
            try {
                val target = archiveDir.resolve(file.name)
                // Without verify, a colliding frame is always kept under a unique name. With
                // verify, only an equal size counts as a duplicate; the source is handed to
                // onDuplicate and no entry is recorded for it.
                if (verify && target.exists()) {
                    // A target of the same size counts as a duplicate.
                    if (runCatching { target.fileSize() == file.fileSize() }.getOrDefault(false)) {
                        onDuplicate(file)
                        discarded++
                        continue
                    }
                }
                // The target may already be taken, so the frame can land under another name. That
                // placed name, not the source name, is what goes into the archive's record.
                val placed = copyToUniquePath(file, target, options)
                // Frames with no rejection entry still move, but they stay out of sourceNames, so
                // the carry-over below can still copy entries whose names match them.
                if (rejection == null) {
                    movedCount++
                    continue
                }
                val archivedName = placed.fileName.toString()
                // A blank timestamp on an entry is replaced with this pass's folder stamp.
                val carried = rejection.rejectedAtUtc.ifBlank { rejectedAtUtc }
                val error = BlinkRejectionStore.recordRejection(
                    archiveDir,
                    BlinkRejection(
                        fileName = archivedName,
                        rejectedAtUtc = carried,
                    ),
                )
                // The write reported an error, yet the entry may still have landed, so the record
                // is re-read. Only when the name is truly absent does the frame go back; otherwise
                // it counts as moved and the error is just reported.
                if (error != null && readRejectedNames(archiveDir)?.contains(archivedName) != true) {
                    // The archive's record does not hold the entry, so the
                    // frame goes back beside the record about it.
                    errors += try {
                        // The original path may have been taken since, so the frame can come back
                        // under a different unique name, which the message then gives.
                        val restored = copyToUniquePath(placed, file, options)
                        "$error — so ${file.fileName} was moved back into ${source.fileName}" +
                            (if (restored != file) " as ${restored.fileName}" else "") +
                            "; the next Build or archive retries it"
                    } catch (moveBack: Exception) {
                        val why = moveBack.message ?: moveBack::class.simpleName
                        "$error, and ${file.fileName} could not be moved back either ($why) — " +
                            "it is in $archiveDir as $archivedName, with no entry in that " +
                            "folder's blink record"
                    }
                    continue
                }
                if (error != null) errors.add(error)
                movedCount++
                sourceNames += file.name
                archiveNames += archivedName
            } catch (error: Exception) {
                val why = error.message ?: error::class.simpleName
                errors += "${file.fileName}: could not be archived into $archiveDir " +
                    "($why) — it was left in ${source.fileName}; the next Build or " +
                    "archive retries it"
            }
        }
        if (record != null) {
            val archiveRecordNames = readRejectedNames(archiveDir)
            if (archiveRecordNames == null) {
                errors += "$archiveDir: the archive's blink record became unreadable during " +
                    "the archive, so no further entries were written to it"
            } else {
                // Entries whose frame is already gone from the folder and
                // not yet in the archive's record are carried over as well.
                for (rejection in record.rejected) {
                    // This covers entries whose frame left the folder in an earlier pass but never
                    // reached the archive's record. Names already listed there are skipped, so no
                    // entry is written twice.
                    if (rejection.fileName !in sourceNames &&
                        !Files.exists(source.resolve(rejection.fileName)) &&
                        rejection.fileName !in archiveRecordNames
                    ) {
                        archiveNames += rejection.fileName
                        val rejectedAt = rejection.rejectedAtUtc.ifBlank { rejectedAtUtc }
                        BlinkRejectionStore.recordRejection(
                            archiveDir,
                            rejection.copy(rejectedAtUtc = rejectedAt),
                        )?.let { errors += it }
                    }
                }
            }
            // Only existence in the source is checked, so a duplicate handed to onDuplicate counts
            // as archived only if it no longer exists there.
            val allArchived = record.rejected.none { Files.exists(source.resolve(it.fileName)) }
            val landedNames = (BlinkRejectionStore.readManifest(archiveDir) as? BlinkReadResult.Ok)
                ?.manifest?.rejected?.map { it.fileName }?.toSet()
            // The source record goes only when every frame it lists has
            // left and the archive's record holds every entry written.
            when {
                !allArchived -> {
                    errors += "$source: its blink record was kept, because not every flat " +
                        "it lists could be archived; the next Build or archive retries it"
                }
                // If nothing was written this pass, the record can go without confirmation.
                // Otherwise every written name must appear in a fresh, readable read of the
                // archive's record.
                archiveRecordNames != null &&
                    (archiveNames.isEmpty() || landedNames != null && landedNames.containsAll(archiveNames)) -> {
                    try {
                        Files.deleteIfExists(BlinkRejectionStore.rejectionFile(source))
                    } catch (error: Exception) {
                        val why = error.message ?: error::class.simpleName
                        errors += "$source: its blink record could not be removed " +
                            "($why) — its entries are already in $archiveDir"
                    }
                }
                else -> {
                    errors += "$source: its blink record was kept, because the archive's " +
                        "record in $archiveDir could not be confirmed to hold every entry; " +
                        "the next Build or archive retries it"
                }
            }
        }
        // Preserved record copies move last, keeping their dotted name.
        for (stale in staleRecordCopies) {
            try {
                // A copy already at that name is not overwritten; this one takes a unique name.
                copyToUniquePath(stale, archiveDir.resolve(stale.name), options)
            } catch (error: Exception) {
                val why = error.message ?: error::class.simpleName
                errors += "${stale.fileName}: a preserved blink record could not be " +
                    "archived into $archiveDir ($why) — it was left in ${source.fileName}"
            }
        }
        // Remove the subfolder only when it is now empty; best effort.
        try {
            // The folder is removed only when a listing finds nothing left, dotted files included;
            // failures are ignored, so the folder just stays.
            if (source.isDirectory() && Files.list(source).use { it.findFirst().isEmpty }) {
                Files.delete(source)
            }
        } catch (error: Exception) {
        }
        return Outcome(movedCount, discarded, errors)
    }

    /**
     * Folders under [roots] (up to two levels below each root) with a
     * subfolder named like one of [names] that holds a blink record or a
     * preserved copy of an unreadable one, while the folder itself holds no
     * flat images.
     */
    fun findFoldersNamed(
        roots: List<Path>,
        names: List<String>,
    ): List<Path> {
        val wanted = names.map { it.trim().lowercase() }
            .filter(String::isNotEmpty).toSet()
        if (wanted.isEmpty()) return emptyList()
        val found = ArrayList<Path>()
        // Roots are normalised first, so one folder given two ways is searched once.
        for (root in roots.map { it.toAbsolutePath().normalize() }.distinct()) {
            if (root.isDirectory()) collectMatchingFolders(found, wanted, root, 0)
        }
        // Nested roots can reach the same folder twice; only its first occurrence is kept.
        return found.distinct()
    }

    private fun collectMatchingFolders(
        out: MutableList<Path>,
        wanted: Set<String>,
        dir: Path,
        depth: Int,
    ) {
        val children = runCatching {
            Files.list(dir).use { walk -> walk.filter { it.isDirectory() }.toList() }
        }.getOrNull() ?: return
        val matches = children.filter { it.name.trim().lowercase() in wanted }
        val hasRecord = matches.any { child ->
            BlinkRejectionStore.rejectionFile(child).exists() ||
                runCatching { Files.list(child).use { it.anyMatch { entry -> isStaleBlinkRecord(entry.name) } } }
                    .getOrDefault(false)
        }
        // If the flat check fails, the folder is not reported.
        if (hasRecord && runCatching { !hasFlatFiles(dir) }.getOrDefault(false)) out.add(dir)
        // Descend in name order; matched subfolders are not re-entered.
        if (depth < 2) {
            for (child in children.sortedBy { it.name }) {
                // depth runs 0 to 2, so the root, its children and its grandchildren are examined.
                // Matched folders are reject folders and are not searched further.
                if (child !in matches) collectMatchingFolders(out, wanted, child, depth + 1)
            }
        }
    }

    /**
     * [names] plus [groups], trimmed, empties dropped, duplicates folded
     * case-insensitively (first wins, order preserved).
     */
    fun combineNames(names: List<String>, groups: List<List<String>>): List<String> {
        val combined = LinkedHashSet<String>()
        // add returns false for a lowercase key already seen, so "Bad" then "bad " keeps only
        // "Bad".
        return (names + groups.flatten()).map { it.trim() }
            .filter { it.isNotEmpty() && combined.add(it.lowercase()) }
    }

    /** Rejection entry names currently held by [imageDir]'s record, or null when it is unreadable. */
    private fun readRejectedNames(imageDir: Path): Set<String>? =
        when (val read = BlinkRejectionStore.readManifest(imageDir)) {
            is BlinkReadResult.Ok -> read.manifest.rejected.map(BlinkRejection::fileName).toSet()
            is BlinkReadResult.Absent -> emptySet()
            is BlinkReadResult.Unreadable -> null
        }

    /**
     * The first visible file, by name, in the first of [root]'s subfolders
     * matching [names] that holds one, or null.
     */
    fun findRejectedFolder(root: Path, names: List<String>): Path? =
        matchEntryNames(root, names).firstNotNullOfOrNull { (dir, _) ->
            runCatching {
                // A folder that cannot be listed is skipped and the next matching folder is tried.
                Files.list(dir).use { walk ->
                    walk.filter { it.isRegularFile() && !it.name.startsWith(".") }.toList()
                }.minByOrNull { it.name }
            }.getOrNull()
        }

    private fun Path.isFlatImage(): Boolean = isRegularFile() &&
        extension.lowercase() in ScanConstants.supportedExtensions()

    /**
     * The archive folder for [date] and [rotationDegrees]. With a rotation,
     * an existing `_ROT` folder for the date under `Archive` whose angle is
     * near [rotationDegrees] is preferred, the nearest first.
     */
    fun resolveArchiveTarget(rootFolder: Path, date: LocalDate?, rotationDegrees: Double?): Path {
        val target = FrameArchive.archiveDirectory(rootFolder, date, rotationDegrees)
        // Without a rotation, the computed folder is used and no existing folders are searched.
        if (rotationDegrees == null) return target
        val datedPrefix = FrameArchive.folderName(date, null) + "_ROT"
        val archiveRoot = rootFolder.resolve("Archive")
        val candidates = runCatching {
            Files.list(archiveRoot).use { walk ->
                walk.filter {
                    it.isDirectory() && it.name.startsWith(datedPrefix)
                }.toList()
            }
        }.getOrDefault(emptyList())
        // Only an integer suffix after the prefix counts, so a "_ROT90" folder gives 90.0, while a
        // non-numeric suffix is ignored.
        return candidates.mapNotNull { directory ->
            directory.name.removePrefix(datedPrefix).toIntOrNull()
                ?.let { directory to it.toDouble() }
        }.filter { (_, degrees) ->
            FrameMath.isNear(degrees, rotationDegrees)
        }.minByOrNull { (_, degrees) ->
            FrameMath.angularSeparation(degrees, rotationDegrees)
        }?.first ?: target
    }
}
