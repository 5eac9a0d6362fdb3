package com.taldarix.nightfront.processing

import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import java.security.MessageDigest
import kotlin.io.path.extension
import kotlin.io.path.name

object IntakeCopier {

    init {
        require(".intake".startsWith(".")) { "the intake folder must be dot-prefixed" }
    }

    /**
     * Walks [folder] recursively and sorts its supported files, in path order,
     * into import candidates, files skipped because they sit in a calibration
     * folder, and paths that could not be read. Nothing is copied.
     *
     * @param classifier classifies each candidate by its path
     */
    fun importFolder(folder: Path, classifier: LocalityClassifier): ImportPreflight {
        // A path that is not a directory gives no candidates and a single unreadable entry naming
        // the folder itself, rather than an exception.
        if (!Files.isDirectory(folder)) {
            return ImportPreflight(folder, emptyList(), listOf(folder to "not a folder"))
        }
        val candidates = mutableListOf<ImportCandidate>()
        val unreadable = mutableListOf<Pair<Path, String>>()
        val skipped = mutableListOf<SkippedSource>()
        try {
            // `use` closes the walk stream, which holds open directory handles until it is closed.
            Files.walk(folder).use { stream ->
                stream
                    .filter { Files.isRegularFile(it) }
                    .filter { it.extension.lowercase() in ScanConstants.supportedExtensions() }
                    .sorted()
                    .forEach { file ->
                        val relative = folder.relativize(file)
                        // If the detector throws, the file is treated as having no calibration
                        // marker and stays a candidate.
                        val marker = runCatching {
                            CalibrationFolderDetector.findCalibrationFolder(relative)
                        }.getOrNull()
                        if (marker != null) {
                            skipped.add(SkippedSource(file, marker))
                            return@forEach
                        }
                        // A file whose size can't be read is reported as unreadable rather than
                        // listed with a guessed size.
                        val bytes = runCatching { Files.size(file) }.getOrNull()
                        if (bytes == null) {
                            unreadable.add(file to "size unreadable")
                        } else {
                            candidates.add(ImportCandidate(file, bytes, classifier.classify(file)))
                        }
                    }
            }
        } catch (e: Exception) {
            // A failure partway through the walk keeps everything collected so far and adds one
            // entry for the whole folder.
            unreadable.add(folder to (e.message ?: e.javaClass.simpleName))
        }
        return ImportPreflight(folder, candidates, unreadable, skipped)
    }

    /**
     * The top-level regular files of [folder] with a supported extension,
     * sorted by path; empty if the folder can't be listed.
     */
    fun listSupportedFiles(folder: Path): List<Path> {
        if (!Files.isDirectory(folder)) return emptyList()
        return runCatching {
            Files.newDirectoryStream(folder).use { stream ->
                stream
                    .filter { Files.isRegularFile(it) && it.extension.lowercase() in ScanConstants.supportedExtensions() }
                    .sortedWith(PathNameComparator())
            }
        }.getOrElse { emptyList() }
    }

    /**
     * The number of [candidates] plus the [sourceFiles] whose file name,
     * ignoring case, matches none of the candidates' file names.
     *
     * @param sourceFiles typically [listSupportedFiles] of the chosen folder
     */
    fun countNewFiles(candidates: List<ImportCandidate>, sourceFiles: List<Path>): Int {
        // Names are lowercased into a set, so "M31.FITS" and "m31.fits" count as the same file.
        val importedNames = candidates
            .map { it.source.fileName.toString().lowercase() }
            .toHashSet()
        // With 3 candidates and 5 source files, 2 of which share a candidate's name, the result is
        // 3 + 3 = 6.
        return candidates.size + sourceFiles.count {
            it.fileName.toString().lowercase() !in importedNames
        }
    }

    /**
     * Copies each of [files] into [folder] and sorts the outcomes into staged,
     * already imported, refused and failed frames.
     *
     * Per file, in order: copy into `<name>.partial` while hashing (size +
     * sha256, 1 MiB buffer); re-read the source size and mtime and require both
     * unchanged and equal to the bytes actually copied; if `<name>` already
     * exists with the same size and sha256 the source counts as already
     * imported (the `.partial` is removed), otherwise the copy goes to a unique
     * sibling `<stem>_<n><ext>` so an existing file is never overwritten. The
     * copy is then moved into place, read back and compared by sha256, and its
     * header is read — an unreadable header or a frame that is not a light
     * deletes the placed file and refuses the source.
     *
     * [progress] is called before each file and once more when all are done.
     */
    fun stageBatch(
        files: List<Path>,
        folder: Path,
        transfer: FileTransfer = FileTransfer(),
        progress: (done: Int, total: Int, current: String) -> Unit = { _, _, _ -> },
    ): ImportStaging {
        val staged = mutableListOf<StagedFrame>()
        val already = mutableListOf<AlreadyImported>()
        val refused = mutableListOf<RefusedFrame>()
        val failed = mutableListOf<FailedFrame>()

        // If the folder can't be created, every source fails for the same reason.
        try {
            Files.createDirectories(folder)
        } catch (e: IOException) {
            // Nothing is attempted per file here, so every source lands in failed and none in
            // staged.
            for (source in files) {
                failed.add(FailedFrame(source, "could not create ${folder.name}: ${e.message}"))
            }
            return ImportStaging(folder, staged, already, refused, failed)
        }

        for ((i, source) in files.withIndex()) {
            // `done` is the number of files finished before this one, so it runs from 0 to total -
            // 1 here.
            progress(i, files.size, source.name)
            when (val result = stageFile(source, folder, transfer)) {
                is StagedFrame -> staged.add(result)
                is AlreadyImported -> already.add(result)
                is RefusedFrame -> refused.add(result)
                is FailedFrame -> failed.add(result)
            }
        }
        // The final call has done == total and an empty name, which signals completion.
        progress(files.size, files.size, "")
        return ImportStaging(folder, staged, already, refused, failed)
    }

    /** Copies one source into [folder] and classifies the outcome. */
    private fun stageFile(source: Path, folder: Path, transfer: FileTransfer): ImportResult {
        val name = source.fileName.toString()
        val partial = folder.resolve("$name.partial")

        // Source snapshot BEFORE the copy; the post-copy re-read must match it.
        val before = runCatching {
            // Size and mtime are taken before copying so that a source still being written can be
            // detected afterwards.
            Files.readAttributes(source, BasicFileAttributes::class.java)
        }.getOrElse { e ->
            return FailedFrame(source, "source unreadable: ${e.message}")
        }
        val copied = try {
            copyAndHash(source, partial)
        } catch (e: Exception) {
            deleteQuietly(partial)
            return FailedFrame(source, "copy failed: ${e.message ?: e.javaClass.simpleName}")
        }
        val after = runCatching {
            Files.readAttributes(source, BasicFileAttributes::class.java)
        }.getOrElse { e ->
            deleteQuietly(partial)
            return FailedFrame(source, "source unreadable after copy: ${e.message}")
        }
        // All three must agree. For example, a 10 MB file that grew to 12 MB during the copy fails
        // on both size and copied bytes.
        if (after.size() != before.size() ||
            after.lastModifiedTime() != before.lastModifiedTime() ||
            copied.bytes != before.size()
        ) {
            deleteQuietly(partial)
            return FailedFrame(source, "source changed while it was being copied — still being written?")
        }

        val destination = folder.resolve(name)
        var collision: CollisionInfo? = null
        if (Files.exists(destination)) {
            // An existing file with the same size and sha256 means the source
            // is already imported; otherwise the copy goes to a unique sibling
            // and the existing file is never overwritten.
            val destBytes = runCatching { Files.size(destination) }.getOrDefault(-1L)
            // An unreadable destination size gives -1, which never equals a copied byte count, so
            // it never counts as the same content.
            val sameContent = destBytes == copied.bytes &&
                runCatching { sha256Hex(destination) }.getOrNull() == copied.sha256
            if (sameContent) {
                deleteQuietly(partial)
                return AlreadyImported(source, destination, copied.bytes, copied.sha256)
            }
            collision = CollisionInfo(destination, destBytes, copied.bytes)
            // The existing file is left untouched and the new copy takes the first free
            // `<stem>_<n><ext>` name.
            return placeCopy(source, partial, uniqueSibling(folder, name), copied, transfer, collision)
        }

        return placeCopy(source, partial, destination, copied, transfer, collision)
    }

    /**
     * Moves the copy into place, checks it by sha256 and reads its header; any
     * failure deletes the placed file and reports why.
     */
    private fun placeCopy(
        source: Path,
        partial: Path,
        target: Path,
        copied: CopyResult,
        transfer: FileTransfer,
        collision: CollisionInfo?,
    ): ImportResult {
        // A failed move may leave bytes at either path, so both the partial and the target are
        // removed.
        val mode = try {
            moveWithFallback(partial, target, copied.sha256, transfer)
        } catch (e: Exception) {
            deleteQuietly(partial)
            deleteQuietly(target)
            return FailedFrame(source, "could not put the copy in place: ${e.message ?: e.javaClass.simpleName}")
        }

        // Belt and braces: the bytes at the target read back equal to the
        // bytes that were hashed — full file, block by block.
        val landed = runCatching { sha256Hex(target) }.getOrNull()
        if (landed != copied.sha256) {
            deleteQuietly(target)
            return FailedFrame(source, "the staged copy did not match the source when it was read back")
        }

        // Only light frames are staged; anything else is deleted and refused.
        return when (val headed = ImageHeaderReader.readImage(target)) {
            is HeaderResult.Ok -> {
                val record = FrameProcessor.createRecord(target, headed.header)
                // Only the placed copy is deleted. The original source is never touched by this
                // method.
                if (record.imageType != FrameKind.LIGHT) {
                    deleteQuietly(target)
                    // A blank or missing raw type falls back to the enum name, giving for example
                    // "it is a dark, not a light".
                    val manufacturerName = record.rawImageType?.trim()?.takeIf { it.isNotEmpty() }
                        ?: record.imageType.name.lowercase()
                    RefusedFrame(source, "it is a $manufacturerName, not a light")
                } else {
                    StagedFrame(source, target, copied.bytes, copied.sha256, record, mode, collision)
                }
            }
            is HeaderResult.Failed -> {
                deleteQuietly(target)
                RefusedFrame(source, "its header could not be read (${headed.reason})")
            }
        }
    }

    /**
     * `<stem>_<n><ext>` — the lowest n ≥ 2 with neither `<name>` nor
     * `<name>.partial` in [folder]; the extension is the part from the last dot.
     */
    fun uniqueSibling(folder: Path, name: String): Path {
        val dot = name.lastIndexOf('.')
        // A leading dot is not treated as an extension separator: ".hidden" keeps ext "" and
        // becomes ".hidden_2".
        val stem = if (dot > 0) name.substring(0, dot) else name
        val ext = if (dot > 0) name.substring(dot) else ""
        var n = 2
        while (true) {
            // Examples: "M31.fits" gives "M31_2.fits", and "a.tar.gz" gives "a.tar_2.gz".
            val candidate = folder.resolve("${stem}_$n$ext")
            // A name is skipped while its `.partial` exists too, so it can't clash with a copy
            // still in progress.
            if (!Files.exists(candidate) && !Files.exists(folder.resolve("${stem}_$n$ext.partial"))) {
                return candidate
            }
            n++
        }
    }

    /**
     * Moves [source] to [target]: atomically if possible, else by a plain
     * replacing move, else by copying, verifying the copy against [sha256]
     * (hashed from [source] when null) and deleting the source.
     *
     * Throws when the last rung fails.
     */
    fun moveWithFallback(
        source: Path,
        target: Path,
        sha256: String?,
        transfer: FileTransfer,
    ): MoveMode {
        // Rung 1 — atomic move.
        val atomicLanded = try {
            transfer.moveAtomic(source, target)
            true
        } catch (_: AtomicMoveNotSupportedException) {
            false
        } catch (_: UnsupportedOperationException) {
            false
        }
        if (atomicLanded) return MoveMode.ATOMIC

        // Rung 2 — plain replacing move.
        val replaced = try {
            transfer.moveReplacing(source, target)
            true
        } catch (_: IOException) {
            false
        }
        if (replaced) return MoveMode.PLAIN

        // Rung 3 — copy, verify, then delete the source. Any leftover at the
        // target is removed first.
        deleteQuietly(target)
        // The expected hash is fixed before copying, so the check compares against the source as
        // it was then.
        val expected = sha256 ?: sha256Hex(source)
        transfer.copyReplacing(source, target)
        if (sha256Hex(target) != expected) {
            deleteQuietly(target)
            throw IOException("the copy-verify rung read back different bytes")
        }
        // If the source can't be deleted, the target is removed so that only one copy is left
        // behind.
        if (!deleteQuietly(source)) {
            val targetRemoved = deleteQuietly(target)
            throw IOException(
                "the copy-verify rung copied ${source.fileName} but could not " +
                    "remove it afterwards" +
                    (
                        if (targetRemoved) {
                            " — nothing was moved"
                        } else {
                            " — and ${target.fileName} could not be removed either, so both copies now exist"
                        }
                        ),
            )
        }
        return MoveMode.COPY_VERIFY_DELETE
    }

    private fun copyAndHash(source: Path, target: Path): CopyResult {
        val digest = MessageDigest.getInstance("SHA-256")
        var total = 0L
        Files.newInputStream(source).use { input ->
            FileOutputStream(target.toFile()).use { output ->
                val buffer = ByteArray(1 shl 20) // 1 MiB
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    digest.update(buffer, 0, read)
                    output.write(buffer, 0, read)
                    total += read
                }
                output.flush()
                // The copy is kept even if forcing to disk fails. Only read/write errors abort it.
                runCatching { output.channel.force(true) }
            }
        }
        // Each byte becomes two lowercase hex digits, giving a 64-character string that matches
        // sha256Hex output.
        return CopyResult(total, digest.digest().joinToString("") { "%02x".format(it) })
    }

    /** Full-file SHA-256 hex, read back in 1 MiB blocks. */
    fun sha256Hex(path: Path): String {
        val digest = MessageDigest.getInstance("SHA-256")
        Files.newInputStream(path).use { input ->
            val buffer = ByteArray(1 shl 20)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    private data class CopyResult(val bytes: Long, val sha256: String)

    private fun deleteQuietly(path: Path): Boolean =
        runCatching { Files.deleteIfExists(path) }.getOrDefault(false)
}
