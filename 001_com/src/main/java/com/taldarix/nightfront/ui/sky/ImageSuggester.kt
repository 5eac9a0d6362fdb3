package com.taldarix.nightfront.ui.sky

import com.taldarix.nightfront.mosaic.ConfigTargets
import com.taldarix.nightfront.mosaic.FolderIndex
import com.taldarix.nightfront.mosaic.TargetEditorState
import com.taldarix.nightfront.processing.DefaultFolders
import com.taldarix.nightfront.skymap.CatalogTarget
import com.taldarix.nightfront.skymap.FilterIntegration
import com.taldarix.nightfront.skymap.GalleryEntry
import com.taldarix.nightfront.skymap.ImagingSystem
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.extension
import kotlin.io.path.name

/**
 * Suggests the finished image for a target and builds the catalog data
 * that goes with it.
 */
internal object ImageSuggester {

    // Folder names, in lower case, that are not searched for the finished image.
    private val skipFolders =
        DefaultFolders.folderNames().map { it.lowercase() }.toSet() + setOf("calibrated", "stacked", "inbox")

    // Image file extensions, in lower case.
    private val imageExtensions = setOf("jpg", "jpeg", "png", "tif", "tiff")

    /** [path] when it names an existing directory, else null. */
    fun existingDir(path: Path?): Path? =
        path?.takeIf { runCatching { Files.isDirectory(it) }.getOrDefault(false) }

    /** The first of two candidate folders that exists, or null if neither does. */
    fun firstExistingDir(primary: Path?, secondary: Path?): Path? =
        existingDir(primary) ?: existingDir(secondary)

    /**
     * The most recently modified JPEG, PNG or TIFF image under [projectRoot],
     * searched recursively; hidden folders and the skipped folders are not
     * entered. Null when none is found.
     */
    fun newestImage(projectRoot: Path): Path? {
        var best: Path? = null
        var bestTime = Long.MIN_VALUE

        fun scan(dir: Path) {
            // An unreadable folder counts as empty, and the stream is read fully and closed before
            // recursing, so only one folder handle is open at a time.
            val children = runCatching { Files.newDirectoryStream(dir).use { it.toList() } }
                .getOrDefault(emptyList())
            for (p in children) {
                if (Files.isDirectory(p)) {
                    // Skip hidden folders and the skipped folder names.
                    if (!p.name.startsWith(".") && p.name.lowercase() !in skipFolders) scan(p)
                } else if (p.extension.lowercase() in imageExtensions && Files.isRegularFile(p)) {
                    // A file whose modified time cannot be read is skipped rather than ending the
                    // scan.
                    val t = runCatching { Files.getLastModifiedTime(p).toMillis() }.getOrNull() ?: continue
                    // Strictly greater, so among files with the same modified time the first one
                    // scanned wins.
                    if (t > bestTime) { bestTime = t; best = p }
                }
            }
        }
        scan(projectRoot)
        return best
    }

    /**
     * The CatalogTarget for [states]: the title is the first state's notes
     * (or its name when they are blank), the system is [target]'s name, and
     * the accepted seconds per filter are summed over all states.
     */
    fun buildCatalogTarget(
        states: List<TargetEditorState>,
        target: ImagingSystem?,
    ): CatalogTarget {
        // Throws NoSuchElementException when states is empty, so callers must pass at least one
        // state.
        val first = states.first()
        // Insertion order keeps filters in the order they first appear across states.
        val perFilter = LinkedHashMap<String, Double>()
        for (s in states) {
            for (f in s.changes) {
                // Zero or negative accepted seconds add nothing, so a filter with no accepted time
                // is left out entirely.
                if (f.acceptedSeconds > 0) {
                    perFilter.merge(f.filter, f.acceptedSeconds.toDouble(), Double::plus)
                }
            }
        }
        // capturedDate keeps at most the first 10 characters of pattern; a shorter pattern is kept
        // whole.
        return CatalogTarget(
            name = first.notes?.takeIf { it.isNotBlank() } ?: first.name,
            system = target?.name.orEmpty(),
            targetId = first.key,
            integration = perFilter.map { (filter, secs) -> FilterIntegration(filter, secs) },
            raDec = first.entry.ra() to first.entry.dec(),
            capturedDate = first.pattern?.take(10).orEmpty(),
            imagingSystem = target,
        )
    }

    /**
     * The ImagingSystem for [config], or null when it has no status code. Its
     * name is the trimmed location name, else the config file's name without
     * extension, else "Untitled".
     */
    fun buildTargetInfo(config: ConfigTargets): ImagingSystem? {
        val code = config.statusText ?: return null
        val label = config.locationName.trim()
        // A location name of only spaces counts as blank, so a config file "m31.cfg" gives the
        // name "m31".
        val name = label.ifBlank { config.file?.nameWithoutExtension ?: "Untitled" }
        return ImagingSystem(statusCode = code, name = name, spec = config.toLayoutSpec())
    }

    /**
     * Builds the catalog target for [states] and queues a [suggestFor] lookup on
     * [store] for the first state's folder and project root. Does nothing when
     * [store] is stopped.
     */
    fun queueSuggestion(
        store: BandSwitchState,
        config: ConfigTargets,
        states: List<TargetEditorState>,
    ) {
        if (store.isStopped()) return
        val caseTarget = buildTargetInfo(config)
        val target = buildCatalogTarget(states, caseTarget)
        val band = states.first()
        // The colour falls back to the name, and the same key finds both the folder and the
        // project root.
        val firstColor = band.color ?: band.name
        val folder = FolderIndex.find(config, firstColor)
        val projectRoot = config.solver.batchFor(firstColor)?.project?.root
        // The catalog target is built now, and only the folder search runs later on the store.
        store.enqueue { suggestFor(folder?.path, projectRoot, target) }
    }

    /**
     * The entry for [targetId] with the greatest postedAtUtc (a missing one
     * counts as empty; of equals the first listed wins), or null when there
     * is none.
     */
    fun latestEntryFor(entries: List<GalleryEntry>, targetId: String): GalleryEntry? =
        entries
            .filter { it.targetId == targetId }
            .maxByOrNull { it.postedAtUtc.orEmpty() }

    /**
     * Suggests the newest image in the first existing of [stackFolder] and
     * [projectRoot] for [target]. When no image is found, the outcome carries a
     * warning telling whether no folder exists or the folder holds no image.
     */
    fun suggestFor(
        stackFolder: Path?,
        projectRoot: Path?,
        target: CatalogTarget,
    ): PostLookupOutcome {
        val dir = firstExistingDir(stackFolder, projectRoot)
        val suggested = dir?.let { newestImage(it) }
        // A warning is set only when no image was found; it tells a missing folder apart from a
        // folder without images.
        val warning = when {
            suggested != null -> null
            dir == null ->
                "No project folder for this target on this computer, so no file is suggested. " +
                    "Choose the final image with Choose files\u2026; " +
                    "the title, position, rig and integration are still filled in."
            else ->
                "The project folder holds no JPEG, PNG or TIFF image, so no file is suggested. " +
                    "Choose the final image with Choose files\u2026; " +
                    "the title, position, rig and integration are still filled in."
        }
        // With no folder, browseRoot is not passed, so nothing is offered to browse.
        if (dir == null) {
            return PostLookupOutcome(
                attachments = emptyList(),
                target = target,
                warning = warning,
            )
        }
        return PostLookupOutcome(
            attachments = suggested?.let { listOf(PostRowSeed(it, target)) } ?: emptyList(),
            target = target,
            warning = warning,
            // The folder searched, even when it held no image.
            browseRoot = dir,
        )
    }
}
