package com.taldarix.nightfront.skymap

import java.awt.image.BufferedImage
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import javax.imageio.ImageIO
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Owns `gallery.json` and the image copies beside it, and is their only writer.
 *
 * Every change to the index goes through [commit], which first re-reads the file
 * when it changed on disk since it was read, and refuses rather than half-apply.
 */
class GalleryStore(
    root: Path,
    private val clock: () -> Instant = { Instant.now() },
    private val existence: (Path) -> Boolean? = Companion::fileExists,
    private val readImage: (Path) -> BufferedImage? = { ImageIO.read(it.toFile()) },
) {
    // Normalized once here so the startsWith check in resolveImage is reliable.
    private val root: Path = root.toAbsolutePath().normalize()
    private val indexFile: Path = this.root.resolve("gallery.json")

    /** Guards the state below and every read-modify-write of the index. */
    private val lock = Any()

    private var state: IndexState = IndexState()

    /**
     * The SHA-256 of the index bytes last read or written, or `null` when there
     * was no file.
     */
    private var lastDigest: String? = null

    /** Why the last load could not be trusted, or `null`. See [reload]. */
    var loadError: String? = null
        get() = synchronized(lock) { field }
        private set

    private var lastWarnings: List<String> = emptyList()

    init {
        // Load problems go to loadError rather than throwing, so a store with a broken index still
        // constructs.
        reload()
    }

    // The shown transforms build new lists rather than editing the current one.
    val entries: List<GalleryEntry> get() = synchronized(lock) { state.entries }

    // Reads a snapshot outside the lock. Callers that go on to write re-find the entry inside
    // their commit transform.
    fun findEntry(id: String): GalleryEntry? = entries.firstOrNull { it.id == id }

    /** Full-size gallery copy for [id], or `null` when [id] is not a gallery id. */
    fun imagePath(id: String): Path? = resolveImage("images", id)

    fun thumbPath(id: String): Path? = resolveImage("thumbs", id)

    /**
     * Load `gallery.json` again. Returns why it could not be trusted, or `null`.
     */
    fun reload(): String? {
        return synchronized(lock) {
            val bytes = try {
                when (existence(indexFile)) {
                    true -> Files.readAllBytes(indexFile)
                    false -> null // nothing saved yet
                    null -> {
                        // State and digest stay as they were. The error alone blocks commits until
                        // a later reload can tell.
                        loadError = unknownExistenceMessage()
                        lastWarnings = emptyList()
                        return loadError
                    }
                }
            } catch (e: IOException) {
                loadError = "Could not read ${indexFile}: ${e.message}"
                return loadError
            }
            // An absent file is an empty gallery with a null digest. The first commit creates the
            // file.
            if (bytes == null) {
                state = IndexState()
                lastDigest = null
                loadError = null
                lastWarnings = emptyList()
                return null
            }
            val parsed = parseIndex(bytes)
            // The previous state is kept in memory but cannot be written while loadError is set.
            if (parsed.problem != null) {
                loadError = parsed.problem
                lastWarnings = emptyList()
                return loadError
            }
            state = parsed.state
            lastDigest = sha256Hex(bytes)
            loadError = null
            lastWarnings = parsed.warnings
            null
        }
    }

    /**
     * Copy the posted file into the gallery folder as a JPEG and append its entry.
     *
     * Refuses when the entry has a non-finite number (see
     * [GalleryEntry.findNonFiniteProblem]), and removes the copy it wrote when the
     * entry could not be saved.
     */
    fun addImage(
        draft: EntryDraft,
        preview: PreviewProvider = FileSource(draft.path),
    ): WriteResult<GalleryEntry> {
        val source = draft.path.toAbsolutePath().normalize()
        if (!Files.isRegularFile(source)) return WriteResult.Refused("The image $source was not found.")
        val size = preview.dimensions()
            ?: return WriteResult.Refused("Could not read the size of $source.")
        val (srcWidth, srcHeight) = size
        // A size of zero or below in either axis is refused before any resampling.
        if (srcWidth <= 0 || srcHeight <= 0) {
            return WriteResult.Refused("$source reports no pixels (${srcWidth}×${srcHeight}).")
        }
        val (width, height) = ImageFiles.fitDimensions(srcWidth, srcHeight)
        // The draft's placement is on the source grid; it is carried onto the copy's size.
        // Example: a 6000×4000 grid becomes 3000×2000 when the copy is 3000×2000.
        val placement = draft.placement?.let { fit ->
            rescalePlacement(fit, srcWidth, srcHeight, width, height)
                ?: return WriteResult.Refused(
                    "The placement is for a ${fit.grid.width}×${fit.grid.height} grid, " +
                        "but the image is ${srcWidth}×${srcHeight}.",
                )
        }

        val id = UUID.randomUUID().toString()
        val entry = GalleryEntry(
            id = id,
            title = draft.title,
            width = width,
            height = height,
            rig = draft.rig?.takeIf { it.isNotBlank() },
            imagingSystemId = draft.imagingSystemId,
            targetId = draft.targetId,
            objects = draft.objects,
            captured = draft.captured,
            integration = draft.integration,
            notes = draft.notes?.takeIf { it.isNotBlank() },
            postedAtUtc = clock().toString(),
            placement = placement,
            hintScaleArcsecPerPx = draft.hintScaleArcsecPerPx,
            hintRaDeg = draft.hintRaDeg,
            hintDecDeg = draft.hintDecDeg,
            solveOnlineIfAstapFails = draft.solveOnlineIfAstapFails,
        )
        entry.findNonFiniteProblem()?.let { problem ->
            return WriteResult.Refused("Not posted: $problem.")
        }

        // UUID.randomUUID().toString() is always canonical lowercase, so isGalleryId holds and
        // neither path is null.
        val imageOut = imagePath(id)!!
        val thumbOut = thumbPath(id)!!
        val original = try {
            val decoded = preview.renderPreview(8000)
                ?: return WriteResult.Refused(decodeFailure(source, preview))
            val resized = ImageFiles.resample(decoded, width, height)
            ImageFiles.saveJpeg(resized, imageOut)
            ImageFiles.saveJpegCompact(ImageFiles.thumbnail(resized), thumbOut)
            // Record the original as it is on disk now.
            makeOriginal(source, srcWidth, srcHeight)
        } catch (e: Exception) {
            // Any failure after writing began removes both files, so a half-made pair is never
            // left behind.
            deleteQuietly(imageOut, thumbOut)
            return WriteResult.Refused("Could not make the gallery copy of $source: ${e.message}")
        }

        // The copies exist only for this entry. When the index refuses it, nothing else refers to
        // them.
        val result = commit { appendEntry(entry.copy(original = original), it) }
        if (result is WriteResult.Refused) deleteQuietly(imageOut, thumbOut)
        return result
    }

    /** Apply [transform] to one entry. A change to [GalleryEntry.id] is refused. */
    fun updateEntry(
        id: String,
        transform: (GalleryEntry) -> GalleryEntry,
    ): WriteResult<GalleryEntry> = commit { applyUpdate(id, transform, it) }

    /**
     * Set or clear one entry's overlay [placement].
     */
    fun setPlacement(id: String, placement: Placement?): WriteResult<GalleryEntry> =
        commit { applyPlacement(id, placement, it) }

    /**
     * Remove one entry and, unless an unreadable block still carries its id, its
     * two image copies. The result names the copies that could not be deleted.
     */
    fun removeEntry(id: String): WriteResult<HeaderInfo> {
        // The transform's result carries only the removed entry, so this flag is how applyRemove
        // reports back. It is set under the lock and read only when the commit wrote.
        val stillClaimed = booleanArrayOf(false)
        val result = commit { applyRemove(id, stillClaimed, it) }
        return when (result) {
            is WriteResult.Refused -> result
            is WriteResult.Written -> {
                // The entry is gone from the index even when an image would not
                // delete, so those files are reported rather than lost.
                val leftover = if (stillClaimed[0]) {
                    emptyList()
                } else {
                    // Deletion runs after the index is written and outside the lock. A file that
                    // will not delete is returned to the caller, not treated as a failed removal.
                    listOfNotNull(imagePath(id), thumbPath(id)).filter { path ->
                        runCatching { Files.deleteIfExists(path) }.isFailure
                    }
                }
                WriteResult.Written(HeaderInfo(result.value, leftover), result.reloadedFirst)
            }
        }
    }

    fun linkStatus(entry: GalleryEntry): LinkChoice = statusOf(entry.original)

    /**
     * Point [id]'s entry at the file the user chose, refusing the wrong picture:
     * its pixel size must equal the size recorded at post time.
     */
    fun relink(
        id: String,
        chosen: Path,
        preview: PreviewProvider = FileSource(chosen),
    ): WriteResult<ImportedImage> {
        val source = chosen.toAbsolutePath().normalize()
        val entry = findEntry(id) ?: return WriteResult.Refused(missingEntryMessage(id))
        val original = entry.original
            ?: return WriteResult.Refused("This entry has no original to relink.")
        if (!Files.isRegularFile(source)) return WriteResult.Refused("$source was not found.")
        val size = preview.dimensions()
            ?: return WriteResult.Refused("Could not read the size of $source.")
        if (size != original.width to original.height) {
            return WriteResult.Refused(
                "$source is ${size.first}×${size.second} pixels; the original was " +
                    "${original.width}×${original.height}. Relink accepts only a file with " +
                    "the same pixel dimensions, because the placement depends on them.",
            )
        }
        val replacement = try {
            makeOriginal(source, size.first, size.second)
        } catch (e: IOException) {
            return WriteResult.Refused("Could not read $source: ${e.message}")
        }
        // Runs under the lock against the current index. The entry found above may have been
        // edited or removed on disk in between.
        return commit { applyRelink(id, size, replacement, it) }
    }

    /**
     * Rebuild [id]'s gallery copy from its original, resampled to the entry's
     * recorded size. The entry's id and placement are untouched, so neither image
     * file is renamed; its link is refreshed from the original as it now is.
     *
     * The original must be back in place with the pixel size it was posted at, and
     * must still decode. [preview] overrides the reader for the original.
     */
    fun rebuildCopy(
        id: String,
        preview: PreviewProvider? = null,
    ): WriteResult<GalleryEntry> {
        val entry = findEntry(id) ?: return WriteResult.Refused(missingEntryMessage(id))
        val original = entry.original
            ?: return WriteResult.Refused("This entry has no original to rebuild from.")
        // A stored path this platform cannot parse is reported as not found.
        val originalPath = runCatching { Path.of(original.path) }.getOrNull()
            ?: return WriteResult.Refused("Original not found: ${original.path}")
        if (!Files.isRegularFile(originalPath)) {
            return WriteResult.Refused("Original not found: ${original.path}")
        }
        val source = preview ?: FileSource(originalPath)
        val size = source.dimensions()
            ?: return WriteResult.Refused("Could not read the size of $originalPath.")
        if (size != original.width to original.height) {
            return WriteResult.Refused(
                "The original is now ${size.first}×${size.second} pixels, not " +
                    "${original.width}×${original.height}; the copy cannot be rebuilt from " +
                    "it without losing the placement.",
            )
        }
        // An entry read from disk may carry any id, so this can be null. The thumbnail path then
        // passes the same id check.
        val imageOut = imagePath(id)
            ?: return WriteResult.Refused("This entry's id is not a gallery id.")
        val thumbOut = thumbPath(id)!!
        // Write beside the live copy and move into place only once the index has
        // committed: a refusal in between must leave the old copy untouched.
        val imageTmp = imageOut.resolveSibling("${imageOut.fileName}.rebuilding")
        val thumbTmp = thumbOut.resolveSibling("${thumbOut.fileName}.rebuilding")
        val replacement = try {
            val decoded = source.renderPreview(8000)
                ?: return WriteResult.Refused(decodeFailure(originalPath, source))
            // Resampled to the entry's stored size, not a fresh fit, so the stored placement grid
            // still matches the copy.
            val resized = ImageFiles.resample(decoded, entry.width, entry.height)
            ImageFiles.saveJpeg(resized, imageTmp)
            ImageFiles.saveJpegCompact(ImageFiles.thumbnail(resized), thumbTmp)
            // Re-read the original as posting did, so the record describes it as it
            // now is (size, last-modified date, fingerprint).
            makeOriginal(originalPath, size.first, size.second)
        } catch (e: Exception) {
            deleteQuietly(imageTmp, thumbTmp)
            return WriteResult.Refused("Could not rebuild the copy from $originalPath: ${e.message}")
        }
        val result = commit { applyRebuild(id, replacement, it) }
        // The temporaries are the only files written so far, so the live copy and thumbnail remain
        // exactly as before.
        if (result is WriteResult.Refused) {
            deleteQuietly(imageTmp, thumbTmp)
            return WriteResult.Refused("The copy was not rebuilt: ${result.reason}")
        }
        // The index now describes the original as it is; the files follow.
        return try {
            moveReplacing(imageTmp, imageOut)
            moveReplacing(thumbTmp, thumbOut)
            result
        } catch (e: IOException) {
            deleteQuietly(imageTmp, thumbTmp)
            WriteResult.Refused(
                "The index now records the original's current state, but the rebuilt copy " +
                    "could not replace the old one (${e.message}); rebuild it again.",
            )
        }
    }

    // ── committing ─────────────────────────────────────────

    /**
     * Apply [transform] to the current state and write the result to disk.
     *
     * Runs under [lock], so the check for changes made on disk and the write that
     * follows see the same file.
     */
    private fun <T> commit(transform: (IndexState) -> UpdateResult<T>): WriteResult<T> {
        return synchronized(lock) {
            // A failed load leaves the previous (possibly empty) state in memory. Writing that
            // back would overwrite the unreadable file, so every commit waits until a reload
            // succeeds.
            loadError?.let { problem ->
                return WriteResult.Refused("The gallery index could not be read ($problem); reload it first.")
            }
            val onDisk = try {
                when (existence(indexFile)) {
                    true -> Files.readAllBytes(indexFile)
                    false -> null
                    null -> return WriteResult.Refused(
                        "Not saved: ${unknownExistenceMessage()}",
                    )
                }
            } catch (e: IOException) {
                return WriteResult.Refused(
                    "Could not check $indexFile before writing: ${e.message}",
                )
            }
            var reloadedFirst = false
            val diskDigest = onDisk?.let { sha256Hex(it) }
            // Both digests are null when there was no file at load and there is still none, so
            // that case counts as unchanged. Any other difference means another writer touched the
            // file. The transform must then run against that content, not the state held in
            // memory.
            if (diskDigest != lastDigest) {
                // The file changed since it was read: take its current content first.
                if (onDisk == null) {
                    return WriteResult.Refused(
                        "$indexFile was removed or moved since it was loaded; reload the gallery.",
                    )
                }
                val parsed = parseIndex(onDisk)
                if (parsed.problem != null) {
                    return WriteResult.Refused(
                        "$indexFile changed on disk and cannot be read (${parsed.problem}).",
                    )
                }
                state = parsed.state
                lastDigest = diskDigest
                lastWarnings = parsed.warnings
                reloadedFirst = true
            }
            val applied = when (val outcome = transform(state)) {
                is UpdateResult.Refuse -> return WriteResult.Refused(outcome.reason)
                is UpdateResult.Apply -> outcome
            }
            // Every entry is checked, not only the changed one, because an entry reloaded from
            // disk just above is rewritten as well.
            for (entry in applied.state.entries) {
                entry.findNonFiniteProblem()?.let { problem ->
                    return WriteResult.Refused("Not saved: \"${entry.title}\" has $problem.")
                }
            }
            val bytes = try {
                encodeIndex(applied.state).toByteArray(Charsets.UTF_8)
            } catch (e: Exception) {
                return WriteResult.Refused("Not saved: the index could not be encoded (${e.message}).")
            }
            val tmp = root.resolve("gallery.json.tmp")
            try {
                Files.createDirectories(root)
                Files.write(tmp, bytes)
                try {
                    // The rename either replaces gallery.json whole or not at all. Readers never
                    // see a partly written index, except on file systems that only allow the plain
                    // move below.
                    Files.move(tmp, indexFile, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
                } catch (e: AtomicMoveNotSupportedException) {
                    Files.move(tmp, indexFile, StandardCopyOption.REPLACE_EXISTING)
                }
            } catch (e: IOException) {
                return WriteResult.Refused("Could not write $indexFile: ${e.message}")
            } finally {
                // After a successful move the temporary file no longer exists, so this only
                // matters when writing or moving failed.
                runCatching { Files.deleteIfExists(tmp) }
            }
            // Memory and digest change only after the move succeeded. The digest is of the exact
            // bytes written, so the next commit sees the file as unchanged unless someone else
            // rewrote it.
            state = applied.state
            lastDigest = sha256Hex(bytes)
            WriteResult.Written(applied.value, reloadedFirst)
        }
    }

    /** The copy of [id] under [folder], or `null` when [id] is not a gallery id. */
    private fun resolveImage(folder: String, id: String): Path? {
        if (!isGalleryId(id)) return null
        // The root was normalized at construction, so this prefix check compares paths in the same
        // form.
        val candidate = root.resolve(folder).resolve("$id.jpg").normalize()
        // The result must stay inside the gallery folder.
        return candidate.takeIf { it.startsWith(root) && it != root }
    }

    private fun decodeFailure(source: Path, preview: PreviewProvider): String {
        val note = preview.note()?.let { " $it" } ?: ""
        return "Could not decode $source.$note"
    }

    private fun unknownExistenceMessage() =
        "Could not tell whether $indexFile exists (is its folder offline or unreachable?)."

    private fun missingEntryMessage(id: String) =
        "No gallery entry $id (it may have been removed on another computer)."

    // ── pure transforms over IndexState ─────────────────────────────

    private fun applyUpdate(
        id: String,
        transform: (GalleryEntry) -> GalleryEntry,
        base: IndexState,
    ): UpdateResult<GalleryEntry> {
        val at = base.entries.indexOfFirst { it.id == id }
        if (at < 0) return UpdateResult.Refuse(missingEntryMessage(id))
        val updated = transform(base.entries[at])
        // Image files are named by id, so a changed id would orphan them and clash with the id
        // check.
        if (updated.id != id) return UpdateResult.Refuse("An entry's id cannot change.")
        // Carry the placement onto the image's size, or refuse one that fits
        // neither the image nor its original.
        val aimed = updated.placement?.let { candidate ->
            val srcWidth = updated.original?.width ?: updated.width
            val srcHeight = updated.original?.height ?: updated.height
            val rescaled = rescalePlacement(candidate, srcWidth, srcHeight, updated.width, updated.height)
                ?: return UpdateResult.Refuse(
                    "The placement is for a ${candidate.grid.width}×${candidate.grid.height} " +
                        "grid; this image is ${updated.width}×${updated.height} " +
                        "(original ${srcWidth}×${srcHeight}).",
                )
            updated.copy(placement = rescaled)
        } ?: updated
        val entries = base.entries.toMutableList().also { it[at] = aimed }
        return UpdateResult.Apply(base.copy(entries = entries), aimed)
    }

    private fun applyPlacement(
        id: String,
        placement: Placement?,
        base: IndexState,
    ): UpdateResult<GalleryEntry> {
        val at = base.entries.indexOfFirst { it.id == id }
        if (at < 0) return UpdateResult.Refuse(missingEntryMessage(id))
        val entry = base.entries[at]
        val aimed = placement?.let { candidate ->
            val srcWidth = entry.original?.width ?: entry.width
            val srcHeight = entry.original?.height ?: entry.height
            rescalePlacement(
                candidate,
                srcWidth,
                srcHeight,
                entry.width,
                entry.height,
            )
                ?: return UpdateResult.Refuse(
                    "The placement is for a ${candidate.grid.width}×" +
                        "${candidate.grid.height} grid; this image is " +
                        "${entry.width}×${entry.height} (original ${srcWidth}×${srcHeight}).",
                )
        }
        // Strip any preserved raw "placement" extra too,
        // so the encoder emits the typed one rather than a stale node.
        val modified = entry.copy(
            placement = aimed,
            extras = entry.extras - "placement",
        )
        val newEntries = base.entries.toMutableList().also { it[at] = modified }
        return UpdateResult.Apply(base.copy(entries = newEntries), modified)
    }

    private fun applyRemove(
        id: String,
        stillClaimed: BooleanArray,
        base: IndexState,
    ): UpdateResult<GalleryEntry> {
        val at = base.entries.indexOfFirst { it.id == id }
        if (at < 0) return UpdateResult.Refuse(missingEntryMessage(id))
        val removed = base.entries[at]

        // Unreadable blocks that followed the removed entry now follow the entry
        // before it.
        val previousId = base.entries.getOrNull(at - 1)?.id
        // Re-anchoring keeps these blocks at the same place in the file. Otherwise encodeIndex
        // would move them to the end once their anchor id disappears.
        val unreadable = base.unreadable.map {
            if (it.previousId == id) it.copy(previousId = previousId) else it
        }
        // An unreadable block that still carries this id keeps the image copies in use.
        stillClaimed[0] = unreadable.any { entryIdOf(it.node) == id }
        val newEntries = base.entries.filter { it.id != id }
        val newState = base.copy(entries = newEntries, unreadable = unreadable)
        return UpdateResult.Apply(newState, removed)
    }

    private fun applyRelink(
        id: String,
        size: Pair<Int, Int>,
        original: OriginalLink,
        base: IndexState,
    ): UpdateResult<ImportedImage> {
        val at = base.entries.indexOfFirst { it.id == id }
        if (at < 0) return UpdateResult.Refuse(missingEntryMessage(id))
        val entry = base.entries[at]
        val recorded = entry.original
            ?: return UpdateResult.Refuse("This entry has no original to relink.")
        // The entry may have been reloaded from disk since relink checked the size outside the
        // lock, so the check is repeated against the state being written.
        if (size != recorded.width to recorded.height) {
            return UpdateResult.Refuse("The entry's original changed size meanwhile.")
        }
        // When the bytes differ from the recorded file, keep the record and move
        // only its path; otherwise take the fresh link.
        val changed = original.fileId != recorded.fileId
        val updated = entry.copy(
            original = if (changed) recorded.copy(path = original.path) else original,
        )
        val newEntries = base.entries.toMutableList().also { it[at] = updated }
        return UpdateResult.Apply(base.copy(entries = newEntries), ImportedImage(updated, changed))
    }

    private fun applyRebuild(
        id: String,
        original: OriginalLink,
        base: IndexState,
    ): UpdateResult<GalleryEntry> {
        val at = base.entries.indexOfFirst { it.id == id }
        if (at < 0) return UpdateResult.Refuse(missingEntryMessage(id))
        val updated = base.entries[at].copy(original = original)
        val newEntries = base.entries.toMutableList().also { it[at] = updated }
        return UpdateResult.Apply(base.copy(entries = newEntries), updated)
    }

    /**
     * What a transform decided, evaluated under the lock against the state the
     * writer actually holds. [Refuse] carries what to tell the user.
     */
    private sealed interface UpdateResult<out T> {
        /** Write [state]; [value] is what the caller gets back. */
        data class Apply<T>(val state: IndexState, val value: T) : UpdateResult<T>
        data class Refuse(val reason: String) : UpdateResult<Nothing>
    }

    companion object {
        private val json = Json {
            c(true)
            e(true)
        }

        private val entryFieldNames: Set<String> =
            GalleryEntry.serializer().descriptor.let { descriptor ->
                (0 until descriptor.elementsCount).map { descriptor.getElementName(it) }.toSet()
            }

        private val indexKeys = setOf("version", "entries")
        private val placementKeys = serialNames(Placement.serializer().descriptor)
        private val wcsKeys = serialNames(TanWcs.serializer().descriptor)
        private val originalKeys = serialNames(OriginalLink.serializer().descriptor)
        private val captureKeys = serialNames(CaptureDates.serializer().descriptor)
        private val objectKeys = serialNames(GalleryObject.serializer().descriptor)
        private val integrationKeys = serialNames(FilterIntegration.serializer().descriptor)

        private fun appendEntry(entry: GalleryEntry, base: IndexState) =
            UpdateResult.Apply(base.copy(entries = base.entries + entry), entry)

        /** How [original] relates to the file at its path now. */
        fun statusOf(original: OriginalLink?): LinkChoice {
            if (original == null) return LinkChoice.None
            // Path.of can throw for a path string this platform cannot represent; that is treated
            // like a missing file.
            val path = runCatching { Path.of(original.path) }.getOrNull()
                ?: return LinkChoice.Browser(original.path)
            if (!Files.isRegularFile(path)) return LinkChoice.Browser(original.path)
            return try {
                val size = Files.size(path)
                val modified = Files.getLastModifiedTime(path).toInstant().toString()
                when {
                    // Unchanged size and modification time skip hashing the file. The fingerprint
                    // is the fallback when the file was only touched.
                    size == original.size && modified == original.modified -> LinkChoice.Internal
                    ImageFiles.fingerprint(path) == original.fileId -> LinkChoice.Internal
                    else -> LinkChoice.Copy(ImageFiles.readImageSize(path) == (original.width to original.height))
                }
            } catch (e: IOException) {
                LinkChoice.Browser(original.path)
            }
        }

        // ── disk I/O ─────────────────────────────────────────────────

        /**
         * Whether [path] exists: `true`/`false`, or `null` when the question
         * cannot be answered (the file's folder is offline or unreachable).
         * A caller must then neither create nor overwrite.
         */
        fun fileExists(path: Path): Boolean? = when {
            // Both checks return false when access cannot be decided, which is what the null
            // result reports.
            Files.exists(path) -> true
            Files.notExists(path) -> false
            else -> null
        }

        private fun deleteQuietly(vararg paths: Path) {
            for (path in paths) runCatching { Files.deleteIfExists(path) }
        }

        private fun moveReplacing(tmp: Path, dest: Path) {
            try {
                Files.move(tmp, dest, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(tmp, dest, StandardCopyOption.REPLACE_EXISTING)
            }
        }

        // ── the on-disk document ─────────────────────────────────────

        /** Parse an index document. See [Parsed] for failure modes. */
        fun parseIndex(bytes: ByteArray): Parsed {
            // A leading byte order mark would otherwise make the text fail to parse as JSON.
            val text = bytes.toString(Charsets.UTF_8).removePrefix("\ufeff")
            val root = runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()
                ?: return Parsed(IndexState(), emptyList(), "gallery.json is not a JSON object")
            // A missing or non-integer version reads as 1, and encodeIndex never writes below 1.
            val version = (root["version"] as? JsonPrimitive)?.intOrNull ?: 1
            val rawEntries = when (val node = root["entries"]) {
                null -> JsonArray(emptyList())
                is JsonArray -> node
                else -> return Parsed(
                    IndexState(),
                    emptyList(),
                    "gallery.json's \"entries\" is not a list",
                )
            }
            val warnings = mutableListOf<String>()
            val entries = mutableListOf<GalleryEntry>()
            val unreadable = mutableListOf<LoadResult>()
            val seenIds = HashSet<String>()
            var previousId: String? = null
            // previousId advances only past entries that were accepted, so each unreadable block
            // is anchored to the last readable entry before it.
            rawEntries.forEachIndexed { index, node ->
                val rawObject = node as? JsonObject
                val entry = rawObject?.let { parseEntry(it, index, warnings) }
                if (entry == null) {
                    // parseEntry already warned for objects it could not decode, so only
                    // non-objects get this warning.
                    if (rawObject == null) {
                        warnings.add("Entry ${index + 1} is not a JSON object; kept as it is and ignored.")
                    }
                    unreadable.add(LoadResult(previousId, node))
                    return@forEachIndexed
                }
                // The first object with an id wins; later ones are kept raw in place.
                if (!seenIds.add(entry.id)) {
                    // Two objects claiming one id cannot both be edited or removed by
                    // id, so the repeat is kept verbatim.
                    warnings.add("Entry ${index + 1} repeats the id ${entry.id}; kept as it is and ignored.")
                    unreadable.add(LoadResult(previousId, node))
                    return@forEachIndexed
                }
                entries.add(entry)
                previousId = entry.id
            }
            val extras = root.filterKeys { it !in indexKeys }
            return Parsed(IndexState(version, entries, unreadable, extras), warnings, null)
        }

        /**
         * Decode one entry object, keeping its unknown keys. A stored placement
         * that fits neither the image nor its original, or that does not decode, is
         * kept raw among the entry's extras with a warning. Returns `null` when the
         * object cannot be decoded as a gallery entry at all.
         */
        private fun parseEntry(
            raw: JsonObject,
            index: Int,
            warnings: MutableList<String>,
        ): GalleryEntry? {
            val extras = raw.filterKeys { it !in entryFieldNames }
            val attempt = runCatching {
                json.decodeFromJsonElement(GalleryEntry.serializer(), raw)
            }
            val decoded = attempt.getOrNull()
            if (decoded != null) {
                // A stored placement is carried onto the copy's size at load, the same way posting
                // and editing do.
                val entry = applyJsonExtras(decoded.copy(extras = extras), raw)
                val placement = entry.placement ?: return entry
                val srcWidth = entry.original?.width ?: entry.width
                val srcHeight = entry.original?.height ?: entry.height
                rescalePlacement(placement, srcWidth, srcHeight, entry.width, entry.height)?.let { rescaled ->
                    return entry.copy(placement = rescaled)
                }
                warnings.add(
                    "\"${entry.title}\": its stored placement is for a " +
                        "${placement.grid.width}×${placement.grid.height} grid, but the image is " +
                        "${entry.width}×${entry.height} (original $srcWidth×$srcHeight); " +
                        "it needs placing again.",
                )
                // The raw node goes into extras so it is written back unchanged until the entry is
                // placed again.
                return entry.copy(
                    placement = null,
                    extras = extras + ("placement" to raw.getValue("placement")),
                )
            }
            // The rest of the entry may still decode without its placement.
            val rawPlacement = raw["placement"]
            if (rawPlacement != null) {
                // Retrying without the placement keeps one bad field from hiding the whole entry.
                val withoutPlacement = JsonObject(raw - "placement")
                val retried = runCatching {
                    json.decodeFromJsonElement(GalleryEntry.serializer(), withoutPlacement)
                }.getOrNull()
                if (retried != null) {
                    val reason = attempt.exceptionOrNull()?.message?.lineSequence()?.firstOrNull()
                    warnings.add(
                        "\"${retried.title}\": its stored placement could not be read ($reason); " +
                            "it needs placing again.",
                    )
                    return applyJsonExtras(
                        retried.copy(extras = extras + ("placement" to rawPlacement)),
                        raw,
                    )
                }
            }
            // Name the entry by its title when there is one.
            val title = (raw["title"] as? JsonPrimitive)?.content
                ?: "entry ${index + 1}"
            val reason = attempt.exceptionOrNull()?.message?.lineSequence()?.firstOrNull()
            warnings.add("\"$title\" could not be read ($reason); kept as it is and ignored.")
            return null
        }

        // Attach the unknown keys of each nested object to its decoded counterpart.
        private fun applyJsonExtras(
            entry: GalleryEntry,
            raw: JsonObject,
        ): GalleryEntry {
            val rawPlacement = raw["placement"] as? JsonObject
            val rawObjects = raw["objects"] as? JsonArray
            val rawIntegration = raw["integration"] as? JsonArray
            val placement = entry.placement?.copy(
                extras = extrasOf(rawPlacement, placementKeys),
                wcsExtras = extrasOf(rawPlacement?.get("wcs"), wcsKeys),
            )
            val original = entry.original?.copy(extras = extrasOf(raw["original"], originalKeys))
            val captured = entry.captured?.copy(extras = extrasOf(raw["captured"], captureKeys))
            // Nested extras are matched by position, so they assume the decoded list kept the
            // file's order.
            val objects = entry.objects.mapIndexed { i, target ->
                target.copy(extras = extrasOf(rawObjects?.getOrNull(i), objectKeys))
            }
            val integration = entry.integration.mapIndexed { i, group ->
                group.copy(extras = extrasOf(rawIntegration?.getOrNull(i), integrationKeys))
            }
            return entry.copy(
                original = original,
                objects = objects,
                captured = captured,
                integration = integration,
                placement = placement,
            )
        }

        /**
         * Render the index.
         *
         * Unreadable blocks are spliced back at their file position, anchored to the
         * id before them; blocks whose anchor is gone follow the entries. Top-level
         * keys beyond `version` and `entries` are re-attached after them.
         */
        fun encodeIndex(state: IndexState): String {
            // Example: entries A, B and unreadable U1 (anchor null), U2 (anchor A), U3 (anchor Z,
            // no longer present) encode as U1, A, U2, B, U3.
            val byAnchor = state.unreadable.groupBy({ it.previousId }, { it.node })
            val ids = state.entries.mapTo(HashSet()) { it.id }
            val nodes = buildList {
                addAll(byAnchor[null].orEmpty()) // unreadable at file top, as they came
                for (entry in state.entries) {
                    add(encodeEntry(entry))
                    addAll(byAnchor[entry.id].orEmpty())
                }
                state.unreadable
                    .filter { it.previousId != null && it.previousId !in ids }
                    .forEach { add(it.node) }
            }
            val document = LinkedHashMap<String, JsonElement>()
            document["version"] = JsonPrimitive(maxOf(state.version, 1))
            document["entries"] = JsonArray(nodes)
            for ((key, value) in state.extras) {
                // Typed keys come first and win; an extra with the same name is dropped.
                if (key !in document) document[key] = value
            }
            return json.encodeToString(JsonObject.serializer(), JsonObject(document))
        }

        private fun encodeEntry(entry: GalleryEntry): JsonObject {
            val base = json.encodeToJsonElement(GalleryEntry.serializer(), entry).jsonObject.toMutableMap()

            entry.placement?.let { placement ->
                val rawPlacement = base["placement"] as? JsonObject
                if (rawPlacement != null) {
                    val wcs = mergeExtras(rawPlacement["wcs"], placement.wcsExtras)?.let { "wcs" to it }
                    val withWcs = JsonObject(rawPlacement + listOfNotNull(wcs))
                    // withWcs is an object, so mergeExtras returns non-null here.
                    base["placement"] = mergeExtras(withWcs, placement.extras)!!
                }
            }
            entry.original?.let { original ->
                mergeExtras(base["original"], original.extras)?.let { base["original"] = it }
            }
            entry.captured?.let { captured ->
                mergeExtras(base["captured"], captured.extras)?.let { base["captured"] = it }
            }
            (base["objects"] as? JsonArray)?.let { array ->
                base["objects"] = JsonArray(
                    array.mapIndexed { i, node ->
                        mergeExtras(node, entry.objects.getOrNull(i)?.extras ?: emptyMap())!!
                    },
                )
            }
            (base["integration"] as? JsonArray)?.let { array ->
                base["integration"] = JsonArray(
                    array.mapIndexed { i, node ->
                        mergeExtras(node, entry.integration.getOrNull(i)?.extras ?: emptyMap())!!
                    },
                )
            }
            // Unknown keys read from disk follow the typed fields.
            val extras = entry.extras
                .filterKeys { it !in base }
            return JsonObject(base + extras)
        }

        /** The keys of [node] that [known] does not name, or none when it is not an object. */
        private fun extrasOf(node: JsonElement?, known: Set<String>): Map<String, JsonElement> =
            (node as? JsonObject)?.filterKeys { it !in known } ?: emptyMap()

        /** [node] with [extras] added under the keys it does not already have. */
        private fun mergeExtras(node: JsonElement?, extras: Map<String, JsonElement>): JsonElement? =
            if (extras.isNotEmpty() && node is JsonObject) {
                JsonObject(node + extras.filterKeys { it !in node })
            } else {
                node
            }

        /** The `id` string of an entry object, or `null`. */
        fun entryIdOf(node: JsonElement): String? {
            // Only a JSON string counts, so a numeric id yields null.
            val id = (node as? JsonObject)?.get("id") as? JsonPrimitive
            return id?.takeIf { it.isString }?.content
        }

        /** The serial names of [descriptor]'s fields. */
        private fun serialNames(descriptor: SerialDescriptor): Set<String> =
            (0 until descriptor.elementsCount).map { descriptor.getElementName(it) }.toSet()

        /** Lowercase hex SHA-256 of [bytes]. */
        fun sha256Hex(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /** An [OriginalLink] read from the file [path] as it is on disk now. */
        private fun makeOriginal(path: Path, width: Int, height: Int) = OriginalLink(
            path = path.toString(),
            size = Files.size(path),
            modified = Files.getLastModifiedTime(path).toInstant().toString(),
            width = width,
            height = height,
            fileId = ImageFiles.fingerprint(path),
        )

        /**
         * Only the canonical 36-character form passes. For example, "1-2-3-4-5" parses but prints
         * as "00000001-0002-0003-0004-000000000005", so it is refused. The accepted form contains
         * no separators or dots, which keeps "$id.jpg" a single file name.
         */
        fun isGalleryId(id: String): Boolean =
            runCatching { UUID.fromString(id).toString() == id.lowercase() }.getOrDefault(false)

        /**
         * Carry [placement] onto a [width]×[height] image, or `null` when its grid
         * fits neither that size nor [sizeWidth]×[sizeHeight].
         */
        private fun rescalePlacement(
            placement: Placement,
            sizeWidth: Int,
            sizeHeight: Int,
            width: Int,
            height: Int,
        ): Placement? = when {
            // The target size is checked first, so a grid that already matches the copy is kept as
            // it is even when source and copy sizes are equal.
            placement.grid.width == width && placement.grid.height == height -> placement
            placement.grid.width == sizeWidth && placement.grid.height == sizeHeight ->
                placement.copy(grid = placement.grid.rescaled(width, height))
            else -> null
        }

        data class Parsed(
            val state: IndexState,
            val warnings: List<String>,
            /** `null` when the document parsed. */
            val problem: String?,
        )
    }
}
