package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.ScanConstants.fileSuffixRegex
import com.taldarix.nightfront.processing.ScanConstants.rejectedFolderNames
import com.taldarix.nightfront.processing.ScanConstants.supportedExtensions

import com.taldarix.nightfront.model.CameraControls
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.io.path.extension
import kotlin.io.path.name

/**
 * Finds every supported frame file under the given roots and reads its header,
 * from the ledger cache where possible. Files matched by the classifier are
 * reported via [ScanResult.onlineOnly]; files that cannot be read via
 * [ScanResult.unreadable].
 */
class FrameCollector(
    private val classifier: PathFilter,
    private val cache: ImportLedger,
    /** Folder names (compared ignoring case and surrounding space) excluded from scanning. */
    private val excludedFolders: Set<String> = rejectedFolderNames(),
    /** Maps readout mode names to canonical names; skipped while it is empty. */
    private val pathMapper: AliasTable = AliasTable.empty(),
    /** Keep files whose names match the suffix regex. */
    private val includeRejected: Boolean = false,
    /** Exact absolute folders excluded from scanning, wherever they sit. */
    excludedPaths: Set<Path> = emptySet(),
    /** Attached to every collected frame. */
    private val options: CameraControls = CameraControls.DEFAULT,
) {
    /** Absolute, normalized once — same canonical form the walker checks candidates in. */
    private val excludedPaths: Set<Path> =
        excludedPaths.mapTo(HashSet()) { it.toAbsolutePath().normalize() }

    /**
     * Walks each root and reads every supported file that the classifier does not
     * match. A file's size and modification time are checked against the ledger
     * and the cached [FrameHeader] is reused when they match; otherwise the header
     * is parsed from disk and stored. Roots that could not be listed are reported
     * in [ScanResult.errors]. [onProgress] fires per file before it is read.
     */
    fun collect(
        roots: List<Path>,
        libraryRoot: Path,
        onProgress: (processed: Int, total: Int, fileName: String) -> Unit = { _, _, _ -> },
    ): ScanResult {
        val walkIssues = mutableListOf<String>()
        // Overlapping roots list the same file more than once, and distinct keeps only the first
        // so it is read and counted once. Paths are compared as walked, not normalized, so one
        // file reached through differently written roots still appears twice.
        val files = roots.flatMap { root -> walkFiles(root, walkIssues) }.distinct()

        val imported = mutableListOf<FrameHeader>()
        val online = mutableListOf<Path>()
        val unreadable = mutableListOf<Pair<Path, String>>()
        var cacheHits = 0
        var parses = 0
        for ((index, file) in files.withIndex()) {
            // Fires before any skip check, so suffix-skipped and online-only files advance the
            // count too. processed is zero-based, so the last call passes total - 1.
            onProgress(index, files.size, file.name)
            // These files are dropped silently and appear in no list of the result.
            if (!includeRejected && file.name.contains(fileSuffixRegex())) continue
            // Checked before attributes are read, so an online-only file is never stat'ed or
            // parsed here.
            if (classifier.matches(file)) {
                online.add(file)
                continue
            }
            val relativePath = relativePath(libraryRoot, file)
            // A file may be gone or unreadable by now; record it rather than fail the scan.
            val attributes = try {
                Files.readAttributes(file, BasicFileAttributes::class.java)
            } catch (error: IOException) {
                unreadable += file to "cannot read file attributes: ${error.message}"
                continue
            }
            val size = attributes.size()
            val modifiedMillis = attributes.lastModifiedTime().toMillis()
            // Any change in size or in the millisecond modification time misses the ledger and
            // forces a fresh parse.
            val cached = cache.lookup(relativePath, size, modifiedMillis)
            if (cached != null) {
                imported += storeRecord(cached)
                cacheHits += 1
            } else {
                // A failed parse is never stored in the ledger, so that file is parsed again on
                // every scan.
                val parsed = ImageHeaderReader.readImage(file)
                when (parsed) {
                    is HeaderResult.Ok -> {
                        val frame = FrameProcessor.createRecord(file, parsed.header)
                        // The ledger gets the record before aliasing and options are applied. A
                        // changed alias table or options object therefore takes effect on cache
                        // hits too.
                        cache.store(relativePath, size, modifiedMillis, frame)
                        imported += storeRecord(frame)
                        parses += 1
                    }
                    is HeaderResult.Failed -> unreadable += file to parsed.reason
                }
            }
        }

        return ScanResult(
            headers = imported,
            onlineOnly = online,
            failed = unreadable,
            readFromCache = cacheHits,
            readFromDisk = parses,
            rootErrors = walkIssues,
        )
    }

    /** Every collected frame, cached or parsed alike, passes here. */
    private fun storeRecord(frame: FrameHeader): FrameHeader {
        val mapped = if (pathMapper.isEmpty()) frame
        else frame.copy(readoutModeName = pathMapper.canonicalize(frame.readoutModeName))
        return filterSettings(options, mapped)
    }

    private fun walkFiles(root: Path, errors: MutableList<String>): List<Path> {
        // A missing root, or one that is a plain file, yields nothing and adds no error.
        if (!Files.isDirectory(root)) return emptyList()
        return try {
            val exclude = excludedFolders
                .map { it.trim().lowercase() }
                .filter { it.isNotEmpty() }
                .toSet()
            // Filtering happens after the walk, so excluded folders are still descended into. An
            // I/O failure anywhere under the root discards that root's whole list.
            Files.walk(root).use { stream ->
                stream
                    .filter { isSupportedFile(it) }
                    .filter { !isExcludedDirectory(it, root, exclude) }
                    .toList()
            }
        } catch (error: Exception) {
            // Falls back to the exception's class name when it carries no message.
            errors += "$root could not be listed (${error.message ?: error::class.simpleName})"
            emptyList()
        }
    }

    /**
     * True when a path sits below the root inside a dot folder, an exact-named
     * exclusion, or a folder the user path-excluded.
     */
    private fun isExcludedDirectory(
        path: Path,
        root: Path,
        excluded: Set<String>,
    ): Boolean {
        var parent = path.parent
        // Only ancestors strictly below the root are tested, so a root that is itself a dot folder
        // or named "rejected" is still scanned.
        while (parent != null && parent != root && parent.startsWith(root)) {
            val name = parent.fileName?.toString().orEmpty()
            if (name.startsWith(".")) return true
            if (name.lowercase() in excluded) return true
            // Each ancestor is normalized here only when path exclusions exist, to match the form
            // stored in excludedPaths.
            if (excludedPaths.isNotEmpty() && parent.toAbsolutePath().normalize() in excludedPaths) return true
            parent = parent.parent
        }
        return false
    }

    /**
     * The extension is compared in lowercase, so "M31.FITS" qualifies. A file with no extension
     * never does.
     */
    private fun isSupportedFile(path: Path): Boolean =
        Files.isRegularFile(path) &&
            path.extension.lowercase() in supportedExtensions()
}
