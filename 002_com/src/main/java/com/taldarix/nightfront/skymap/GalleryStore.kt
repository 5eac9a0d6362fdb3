/*
 * Keeps a gallery index in gallery.json under a root folder, with a JPEG copy and a thumbnail for
 * each entry in the images and thumbs subfolders, named by the entry's UUID. Every change goes
 * through update, which works under one lock. It rereads the file when the file's SHA-256 differs
 * from the last bytes read or written, applies a transform that only returns a value, checks every
 * entry, then writes a staged file and moves it over the index. readIndex and encodeIndex
 * round-trip the JSON: unknown keys at each level are carried as extras and written back, and
 * entries that cannot be decoded are kept verbatim in their place. Imports and rebuilds write
 * image files before touching the index, and delete those files again when the index step fails.
 */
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
 * The constructor hooks replace the clock, the existence test and image decoding. The existence
 * hook returns null when it cannot decide, and load and update treat that as an error, not as a
 * missing file.
 */
class GalleryStore(
    root: Path,
    private val clock: () -> Instant = { Instant.now() },
    private val existence: (Path) -> Boolean? = Companion::existsOrNull,
    private val readImage: (Path) -> BufferedImage? = { ImageIO.read(it.toFile()) },
) {

    // Normalized and absolute, so the startsWith check in resolveFile compares like with like.
    val galleryRoot: Path = root.toAbsolutePath().normalize()
    private val indexFile = galleryRoot.resolve("gallery.json")

    // Guards state, stateHash, loadError and warnings; every read and write of them below happens
    // inside synchronized(lock).
    private val lock = Any()

    // The index last read from or written to disk. stateHash is the SHA-256 hex of exactly those
    // bytes, or null when no file existed at load time.
    private var state: GalleryIndex = GalleryIndex()
    private var stateHash: String? = null
    // Set when the last load failed. While it is set, update refuses every change, and the
    // previous state stays in memory until a later load succeeds.
    private var loadError: String? = null
    private var warnings: List<String> = emptyList()

    // Initializers run in declaration order, so load runs after the fields above exist but before
    // originals and onIdChanged are set; load must not use either of those.
    init {
        load()
    }

    val originals = OriginalStore(galleryRoot)

    // Volatile because it can be set from any thread and is read by rebuildCopy outside the lock.
    @Volatile
    private var onIdChanged: (String) -> Unit = {}

    // Returns the list held by the current index. Updates replace the index with new lists rather
    // than changing this one, so the caller holds a stable snapshot.
    fun entries(): List<GalleryEntry> = synchronized(lock) { state.entries }

    fun loadError(): String? = synchronized(lock) { loadError }

    fun keepOriginals(): Boolean = synchronized(lock) { state.keepOriginals }

    // A snapshot lookup that can be stale by the time it is used, which is why relink and
    // rebuildCopy look the id up again inside update.
    fun entry(id: String): GalleryEntry? = entries().find { it.id == id }

    // Null for any id that isn't in UUID form; see resolveFile.
    fun imagePath(id: String): Path? = resolveFile("images", id)

    fun thumbPath(id: String): Path? = resolveFile("thumbs", id)

    fun setOnIdChanged(callback: (String) -> Unit) {
        onIdChanged = callback
    }

    // True when a verbatim-kept element carries this id as a JSON string, for example a later
    // duplicate of a readable entry.
    fun hasUnreadable(id: String): Boolean = synchronized(lock) {
        state.unreadable.any { idOf(it.element) == id }
    }

    // Keep returns success without a write when the flag already has the requested value.
    fun setKeepOriginals(keep: Boolean): Outcome<Boolean> = update { index ->
        if (index.keepOriginals == keep) StateUpdate.Keep(keep)
        else StateUpdate.Apply(index.copy(keepOriginals = keep), keep)
    }

    // Records an archived copy only while the entry exists and its original's fingerprint still
    // equals linkHash. whenUnarchived is the archived value the caller expects to replace: with
    // current archived A, passing A proceeds, passing B gives ALREADY_RECORDED, and a null current
    // archived always proceeds.
    fun recordArchived(
        id: String,
        archived: ArchivedOriginal,
        linkHash: String,
        whenUnarchived: ArchivedOriginal?,
    ): Outcome<ArchiveOutcome> = update { index ->
        val at = index.entries.indexOfFirst { it.id == id }
        // An entry removed meanwhile is reported as NOT_WANTED, not as a failure, and nothing is
        // written.
        if (at < 0) {
            StateUpdate.Keep(ArchiveOutcome.NOT_WANTED)
        } else {
            val current = index.entries[at]
            when {
                current.archived != null && current.archived != whenUnarchived ->
                    StateUpdate.Keep(ArchiveOutcome.ALREADY_RECORDED)
                // Covers an original that changed since linkHash was taken, and an entry without
                // an original, whose null fingerprint never equals linkHash.
                current.original?.fingerprint != linkHash -> StateUpdate.Keep(ArchiveOutcome.NOT_WANTED)
                else -> {
                    val entries = index.entries.toMutableList()
                    entries[at] = current.copy(archived = archived)
                    StateUpdate.Apply(index.copy(entries = entries), ArchiveOutcome.RECORDED)
                }
            }
        }
    }

    // Delegates to the companion check, which touches the file system and may hash the whole
    // original.
    fun linkStatus(entry: GalleryEntry): LinkStatus = Companion.linkStatus(entry.original)

    // Checks the source, builds the entry, writes the copy and thumbnail, then appends the entry
    // to the index; a failure after the files exist removes them again.
    fun importPicture(
        job: PostRequest,
        loader: PreviewImageProvider,
        onProgress: () -> Unit,
    ): Outcome<GalleryEntry> {
        val path = job.original.toAbsolutePath().normalize()
        if (!Files.isRegularFile(path)) {
            return Outcome.Failure("The image $path was not found.")
        }
        // The size of the source's own pixels, which is also what linkOf records as the original's
        // width and height.
        val (width, height) = loader.size()
            ?: return Outcome.Failure("Could not read the size of $path.")
        // Refused here, before the size is passed to DigestTools.fitSize.
        if (width <= 0 || height <= 0)
            return Outcome.Failure("$path reports no pixels ($width×$height).")

        // w×h is the gallery copy's size. A placement solved on the original's grid is rescaled to
        // it, and a placement already on w×h is kept.
        val (w, h) = DigestTools.fitSize(width, height)
        // The return inside let leaves importPicture itself. For example, an original of 6000×4000
        // with a 6000×4000 placement is rescaled to w×h, while a 3000×2000 placement fails unless
        // w×h is exactly 3000×2000.
        val rescaledPlacement = job.placement?.let { placement ->
            rescalePlacement(placement, width, height, w, h)
                ?: return Outcome.Failure(
                    "The placement is for a ${placement.wcs.width}×${placement.wcs.height}" +
                        " grid, but the image is $width×$height."
                )
        }
        // A fresh random UUID always passes isUuid, so the !! on imagePath and thumbPath below
        // cannot fail.
        val id = UUID.randomUUID().toString()
        val draft = GalleryEntry(
            id = id,
            title = job.title,
            width = w,
            height = h,
            rig = job.rig?.takeIf { it.isNotBlank() },
            imagingSystemId = job.imagingSystemId,
            targetId = job.targetId,
            objects = job.objects,
            captured = job.captured,
            integration = job.integration,
            notes = job.notes?.takeIf { it.isNotBlank() },
            postedAtUtc = clock().toString(),
            placement = rescaledPlacement,
            hintScaleArcsecPerPx = job.hintScaleArcsecPerPx,
            hintRaDeg = job.hintRaDeg,
            hintDecDeg = job.hintDecDeg,
            solveOnlineIfAstapFails = job.solveOnlineIfAstapFails,
        )
        // Checked before any file is written, so a rejected draft leaves nothing on disk.
        draft.validateNumbers()?.let { return Outcome.Failure("Not posted: $it.") }

        val full = imagePath(id)!!
        val thumb = thumbPath(id)!!
        val link: OriginalLink
        // Any exception while decoding, resizing, writing or hashing removes both target files. An
        // early return for a failed decode happens before anything is written.
        try {
            val image = fitImage(loader, w, h, onProgress)
                ?: return Outcome.Failure(describeFailure(path, loader))
            DigestTools.writeJpeg(image, full)
            onProgress()
            DigestTools.writeThumbnail(DigestTools.thumbnail(image), thumb)
            // Size, modification time and SHA-256 of the source, read after the copies are
            // written.
            link = linkOf(path, width, height)
        } catch (e: Exception) {
            deleteAll(full, thumb)
            return Outcome.Failure("Could not make the gallery copy of $path: ${e.message}")
        }

        val posted = draft.copy(original = link)
        // update may first reload a newer index from disk, so the entry is appended to what is on
        // disk, not to a stale list.
        val result = update { index ->
            StateUpdate.Apply(index.copy(entries = index.entries + posted), posted)
        }
        // Without this, a failed index write would leave a copy and a thumbnail that no entry
        // refers to.
        if (result is Outcome.Failure) {
            deleteAll(full, thumb)
        }
        return result
    }

    private fun fitImage(
        loader: PreviewImageProvider,
        w: Int,
        h: Int,
        onProgress: () -> Unit,
    ): BufferedImage? {
        // A null image makes importPicture report a decode failure through describeFailure;
        // onProgress runs once after decoding and once more in importPicture after the JPEG is
        // written.
        val source = loader.image(8000, onProgress) ?: return null
        onProgress()
        return DigestTools.resize(source, w, h)
    }

    // Applies change to the entry as held in the freshly checked index, and rejects a result with
    // a different id.
    fun updateEntry(
        id: String,
        change: (GalleryEntry) -> GalleryEntry,
    ): Outcome<GalleryEntry> = update { index ->
        val at = index.entries.indexOfFirst { it.id == id }
        if (at < 0) {
            StateUpdate.Refuse(missingMessage(id))
        } else {
            // change runs under the lock and may run on an index that was just reloaded from disk.
            val updated = change(index.entries[at])
            if (updated.id != id) StateUpdate.Refuse("An entry's id cannot change.")
            else {
                // A changed placement is fitted to the gallery copy's size
                val fitted = updated.placement?.let { placement ->
                    val originalWidth = updated.original?.width ?: updated.width
                    val originalHeight = updated.original?.height ?: updated.height
                    // The placement may be on the copy's grid or on the original's; entries
                    // without an original use the copy size for both. Example: copy 2000×1333,
                    // original 6000×4000, placement 6000×4000 is rescaled to 2000×1333, and
                    // return@update ends only the transform with a Refuse, so nothing is written.
                    val rescaled = rescalePlacement(placement, originalWidth, originalHeight,
                        updated.width, updated.height)
                        ?: return@update StateUpdate.Refuse(
                            "The placement is for a ${placement.wcs.width}×${placement.wcs.height}" +
                                " grid; this image is ${updated.width}×${updated.height}" +
                                " (original $originalWidth×$originalHeight)."
                        )
                    updated.copy(placement = rescaled)
                } ?: updated
                val entries = index.entries.toMutableList()
                entries[at] = fitted
                StateUpdate.Apply(index.copy(entries = entries), fitted)
            }
        }
    }

    // A null placement clears it; otherwise the same grid rule as updateEntry applies.
    fun setPlacement(id: String, placement: Placement?): Outcome<GalleryEntry> =
        update { index ->
            val at = index.entries.indexOfFirst { it.id == id }
            if (at < 0) {
                StateUpdate.Refuse(missingMessage(id))
            } else {
                val current = index.entries[at]
                val fitted = if (placement == null) null
                else {
                    val originalWidth = current.original?.width ?: current.width
                    val originalHeight = current.original?.height ?: current.height
                    rescalePlacement(placement, originalWidth, originalHeight,
                        current.width, current.height)
                        ?: return@update StateUpdate.Refuse(
                            "The placement is for a ${placement.wcs.width}×${placement.wcs.height}" +
                                " grid; this image is ${current.width}×${current.height}" +
                                " (original $originalWidth×$originalHeight)."
                        )
                }
                // Dropping the placement extra, which parseEntry keeps for a stored placement it
                // could not use, stops it being written back beside the new value.
                val updated = current.copy(
                    placement = fitted,
                    extras = current.extras - "placement",
                )
                val entries = index.entries.toMutableList()
                entries[at] = updated
                StateUpdate.Apply(index.copy(entries = entries), updated)
            }
        }

    fun removeEntry(id: String): Outcome<RemovedEntry> {
        // Set inside the transform and read only after update returns.
        var stillReferenced = false
        val outcome = update { index ->
            val at = index.entries.indexOfFirst { it.id == id }
            if (at < 0) {
                StateUpdate.Refuse(missingMessage(id))
            } else {
                val removed = index.entries[at]
                // Unreadable entries that followed this one now follow its predecessor
                val previousId = index.entries.getOrNull(at - 1)?.id
                val unreadable = index.unreadable.map {
                    if (it.after == id) it.copy(after = previousId) else it
                }
                // A verbatim-kept duplicate with the same id uses the same image file names, so
                // the files stay on disk while it remains.
                stillReferenced = unreadable.any { idOf(it.element) == id }
                StateUpdate.Apply(
                    index.copy(entries = index.entries.filter { it.id != id }, unreadable = unreadable),
                    removed,
                )
            }
        }
        // Files are deleted only after the index write, outside the lock. deleteIfExists on a file
        // that is already missing counts as deleted; only a thrown error puts a path in the
        // undeleted list.
        return when (outcome) {
            is Outcome.Failure -> outcome
            is Outcome.OutcomeSuccess -> {
                // Files that could not be deleted
                val undeleted = if (stillReferenced) emptyList()
                else listOfNotNull(imagePath(id), thumbPath(id))
                    .filter { runCatching { Files.deleteIfExists(it) }.isFailure }
                Outcome.OutcomeSuccess(
                    RemovedEntry(outcome.value, undeleted, stillReferenced),
                    outcome.reloaded,
                )
            }
        }
    }

    // Points an entry's original at another file, which must have the recorded pixel dimensions.
    fun relink(
        id: String,
        path: Path,
        loader: PreviewImageProvider = ImageFileLoader(path),
    ): Outcome<RelinkedEntry> {
        val chosen = path.toAbsolutePath().normalize()
        val entry = entry(id) ?: return Outcome.Failure(missingMessage(id))
        val link = entry.original
            ?: return Outcome.Failure("This entry has no original to relink.")
        if (!Files.isRegularFile(chosen))
            return Outcome.Failure("$chosen was not found.")
        val size = loader.size()
            ?: return Outcome.Failure("Could not read the size of $chosen.")
        // Compared as pairs: (6000, 4000) against the link's width and height.
        if (size != link.width to link.height) {
            return Outcome.Failure(
                "$chosen is ${size.first}×${size.second} pixels; the original was" +
                    " ${link.width}×${link.height}. Relink accepts only a file with the same" +
                    " pixel dimensions, because the placement depends on them."
            )
        }
        // Probed before update, so the file is hashed outside the lock and only the index step
        // holds it.
        val probe = try {
            linkOf(chosen, size.first, size.second)
        } catch (e: IOException) {
            return Outcome.Failure("Could not read $chosen: ${e.message}")
        }
        return update { index ->
            val at = index.entries.indexOfFirst { it.id == id }
            if (at < 0) {
                StateUpdate.Refuse(missingMessage(id))
            } else {
                val current = index.entries[at]
                val currentLink = current.original
                    ?: return@update StateUpdate.Refuse("This entry has no original to relink.")
                // Rechecked under the lock, because the entry may have changed since the first
                // lookup.
                if (size != currentLink.width to currentLink.height) {
                    StateUpdate.Refuse("The entry's original changed size meanwhile.")
                } else {
                    // A file with other content only moves the path; the recorded state stays
                    val identity = probe.fingerprint != currentLink.fingerprint
                    val updated = current.copy(
                        original = if (identity) currentLink.copy(path = probe.path) else probe,
                    )
                    val entries = index.entries.toMutableList()
                    entries[at] = updated
                    StateUpdate.Apply(
                        index.copy(entries = entries),
                        RelinkedEntry(updated, identity),
                    )
                }
            }
        }
    }

    // Rebuilds the copy and thumbnail from the linked original, or from the originals store when
    // the linked path is not a regular file.
    fun rebuildCopy(id: String, loader: PreviewImageProvider? = null): Outcome<GalleryEntry> {
        val entry = entry(id) ?: return Outcome.Failure(missingMessage(id))
        val link = entry.original
            ?: return Outcome.Failure("This entry has no original to rebuild from.")

        // Path.of throws on a path string this platform cannot parse; runCatching turns that into
        // null, and the store is tried next.
        val candidate = runCatching { Path.of(link.path) }.getOrNull()
        val fromLink = candidate?.takeIf { Files.isRegularFile(it) }
        // The store is consulted only when the link itself is unusable.
        val fromJettison = if (fromLink == null) originals.resolveEntryFile(entry) else null
        val source = fromLink ?: fromJettison
            ?: return Outcome.Failure(
                "Rebuild copy needs the original, which is not on this computer." +
                    " Relink it first."
            )

        val image = loader ?: ImageFileLoader(source)
        val size = image.size()
            ?: return Outcome.Failure("Could not read the size of $source.")
        // The copy keeps entry.width×entry.height, and the placement is tied to the original's
        // grid, so a source with other dimensions is refused.
        if (size != link.width to link.height) {
            return Outcome.Failure(
                "The original is now ${size.first}×${size.second} pixels, not" +
                    " ${link.width}×${link.height}; the copy cannot be rebuilt from it" +
                    " without losing the placement."
            )
        }
        // Null only for an id that isn't in UUID form; thumbPath then is also non-null, so the !!
        // below holds.
        val full = imagePath(id)
            ?: return Outcome.Failure("This entry's id is not a gallery id.")
        val thumb = thumbPath(id)!!
        // Staged as .rebuilding siblings, so the current copy stays in place until the index step
        // has succeeded.
        val fullStaged = full.resolveSibling(full.fileName.toString() + ".rebuilding")
        val thumbStaged = thumb.resolveSibling(thumb.fileName.toString() + ".rebuilding")
        val rebuilt: OriginalLink
        try {
            val decoded = image.image(8000)
                ?: return Outcome.Failure(describeFailure(source, image))
            val fitted = DigestTools.resize(decoded, entry.width, entry.height)
            DigestTools.writeJpeg(fitted, fullStaged)
            DigestTools.writeThumbnail(DigestTools.thumbnail(fitted), thumbStaged)
            // A file from the store keeps the recorded link unchanged; a file at the link's path
            // is probed again for its current size, time and hash.
            rebuilt = if (fromJettison != null) link
            else linkOf(source, size.first, size.second)
        } catch (e: Exception) {
            deleteAll(fullStaged, thumbStaged)
            return Outcome.Failure("Could not rebuild the copy from $source: ${e.message}")
        }

        var wasReferenced = false
        val outcome = update { index ->
            val at = index.entries.indexOfFirst { it.id == id }
            if (at < 0) {
                StateUpdate.Refuse(missingMessage(id))
            } else {
                // The archived copy is dropped when the rebuilt link's fingerprint differs, and
                // wasReferenced tells the code after update to delete the store's files for this
                // id.
                val current = index.entries[at]
                // An archived copy of other content no longer belongs to this entry
                wasReferenced = current.archived != null &&
                    current.original?.fingerprint != rebuilt.fingerprint
                val updated = current.copy(
                    original = rebuilt,
                    archived = if (wasReferenced) null else current.archived,
                )
                val entries = index.entries.toMutableList()
                entries[at] = updated
                StateUpdate.Apply(index.copy(entries = entries), updated)
            }
        }
        // A failed index step leaves the old copy and removes the staged files.
        if (outcome is Outcome.Failure) {
            deleteAll(fullStaged, thumbStaged)
            return Outcome.Failure("The copy was not rebuilt: ${outcome.reason}")
        }
        if (wasReferenced) originals.deleteFilesFor(id)
        // Only with keepOriginals on and the entry now lacking an archived copy; an exception from
        // the callback is swallowed.
        if (keepOriginals() && outcome is Outcome.OutcomeSuccess && outcome.value.archived == null) {
            runCatching { onIdChanged(id) }
        }
        // The moves come last. If one fails, the index already holds the new link, and the message
        // asks for another rebuild.
        return try {
            moveReplacing(fullStaged, full)
            moveReplacing(thumbStaged, thumb)
            outcome
        } catch (e: IOException) {
            deleteAll(fullStaged, thumbStaged)
            Outcome.Failure(
                "The index now records the original's current state, but the rebuilt copy" +
                    " could not replace the old one (${e.message}); rebuild it again."
            )
        }
    }

    // Returns the error text, or null on success. An undecidable existence, a read error or a
    // parse problem sets loadError but keeps the previous state, while a missing file resets to an
    // empty index with a null hash and no error.
    fun load(): String? = synchronized(lock) {
        val bytes = try {
            when (existence(indexFile)) {
                true -> Files.readAllBytes(indexFile)
                false -> null
                null -> {
                    loadError = unknownExistenceMessage()
                    warnings = emptyList()
                    return loadError
                }
            }
        } catch (e: IOException) {
            loadError = "Could not read $indexFile: ${e.message}"
            return loadError
        }
        if (bytes == null) {
            state = GalleryIndex()
            stateHash = null
            loadError = null
            warnings = emptyList()
            return null
        }
        val parsed = readIndex(bytes)
        val problem = parsed.problem
        if (problem != null) {
            loadError = problem
            warnings = emptyList()
            return loadError
        }
        state = parsed.state
        stateHash = hashOf(bytes)
        loadError = null
        warnings = parsed.warnings
        return null
    }

    // Rereads the index when it changed on disk, applies the step and writes the result
    private fun <T> update(transform: (GalleryIndex) -> StateUpdate<T>): Outcome<T> =
        synchronized(lock) {
            // A failed load blocks all writes, so an index that could not be read is never
            // overwritten.
            loadError?.let {
                return Outcome.Failure("The gallery index could not be read ($it);" +
                    " reload it first.")
            }
            // The file is read on every update so its hash can be compared with the hash of the
            // bytes this instance last saw.
            val stored: ByteArray? = try {
                when (existence(indexFile)) {
                    true -> Files.readAllBytes(indexFile)
                    false -> null
                    null -> return Outcome.Failure("Not saved: ${unknownExistenceMessage()}")
                }
            } catch (e: IOException) {
                return Outcome.Failure("Could not check $indexFile before writing: ${e.message}")
            }
            var reloaded = false
            val storedHash = stored?.let { hashOf(it) }
            // Example: loaded with hash H1, another computer writes H2, so H2 ≠ H1 and the newer
            // index is parsed and used with reloaded = true. A file present at load but now
            // missing is refused rather than recreated, and a file that never existed and still
            // doesn't gives null on both sides and proceeds.
            if (storedHash != stateHash) {
                if (stored == null) {
                    return Outcome.Failure("$indexFile was removed or moved since it was loaded;" +
                        " reload the gallery.")
                }
                val parsed = readIndex(stored)
                val problem = parsed.problem
                if (problem != null) {
                    return Outcome.Failure("$indexFile changed on disk and cannot be read ($problem).")
                }
                state = parsed.state
                stateHash = storedHash
                warnings = parsed.warnings
                reloaded = true
            }
            // The transform runs under the lock on the possibly reloaded state; only Apply leads
            // to a write.
            when (val step = transform(state)) {
                is StateUpdate.Refuse -> Outcome.Failure(step.reason)
                is StateUpdate.Keep -> Outcome.OutcomeSuccess(step.value, reloaded)
                is StateUpdate.Apply -> {
                    // Every entry is checked, not only the changed one, so an invalid value from a
                    // reloaded file also blocks the write.
                    for (entry in step.state.entries) {
                        entry.validateNumbers()?.let { problem ->
                            return Outcome.Failure("Not saved: \"${entry.title}\" has $problem.")
                        }
                    }
                    val bytes = try {
                        encodeIndex(step.state).toByteArray(Charsets.UTF_8)
                    } catch (e: Exception) {
                        return Outcome.Failure("Not saved: the index could not be encoded" +
                            " (${e.message}).")
                    }
                    // After a successful move the staged file no longer exists, so the finally
                    // block's delete does nothing; after a failure it removes the partial file.
                    val staged = galleryRoot.resolve("gallery.json.tmp")
                    try {
                        Files.createDirectories(galleryRoot)
                        Files.write(staged, bytes)
                        moveReplacing(staged, indexFile)
                    } catch (e: IOException) {
                        return Outcome.Failure("Could not write $indexFile: ${e.message}")
                    } finally {
                        deleteAll(staged)
                    }
                    // Set only after the move succeeded, so the next update compares against the
                    // bytes now on disk.
                    state = step.state
                    stateHash = hashOf(bytes)
                    Outcome.OutcomeSuccess(step.value, reloaded)
                }
            }
        }

    // Apply writes the new index and returns the value, Keep returns the value without a write,
    // and Refuse becomes a Failure.
    private sealed interface StateUpdate<out T> {
        data class Apply<T>(val state: GalleryIndex, val value: T) : StateUpdate<T>
        data class Keep<T>(val value: T) : StateUpdate<T>
        data class Refuse(val reason: String) : StateUpdate<Nothing>
    }

    // RECORDED means written, ALREADY_RECORDED means another archived copy is recorded, and
    // NOT_WANTED means the entry is gone or its original changed.
    enum class ArchiveOutcome { RECORDED, ALREADY_RECORDED, NOT_WANTED }

    // isUuid admits only hex digits and dashes, so the id cannot carry path separators; the
    // startsWith check still confines the result to galleryRoot.
    private fun resolveFile(subfolder: String, id: String): Path? {
        if (!isUuid(id)) return null
        val path = galleryRoot.resolve(subfolder).resolve("$id.jpg").normalize()
        return path.takeIf { it.startsWith(galleryRoot) && it != galleryRoot }
    }

    // The loader's label, when present, follows the message after a space.
    private fun describeFailure(path: Path, loader: PreviewImageProvider): String {
        val label = loader.label()?.let { " $it" } ?: ""
        return "Could not decode $path.$label"
    }

    private fun unknownExistenceMessage(): String =
        "Could not tell whether $indexFile exists (is its folder offline or unreachable?)."

    private fun missingMessage(id: String): String =
        "No gallery entry $id (it may have been removed on another computer)."

    companion object {
        /**
         * ignoreUnknownKeys lets entries with unknown keys decode; those keys are collected
         * separately as extras through the key sets below.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            prettyPrint = true
        }

        /**
         * keysOf lists the serial names a serializer declares; any other key at that level is kept
         * as an extra.
         */
        private val entryKeys = keysOf(GalleryEntry.serializer().descriptor)

        /**
         * Listed by hand: the top-level keys that readIndex reads and encodeIndex writes; all
         * others go to indexExtras.
         */
        private val indexKeys = setOf("version", "entries", "keepOriginals")

        private val placementKeys = keysOf(Placement.serializer().descriptor)

        private val wcsKeys = keysOf(TanWcs.serializer().descriptor)

        private val originalLinkKeys = keysOf(OriginalLink.serializer().descriptor)

        private val archivedOriginalKeys = keysOf(ArchivedOriginal.serializer().descriptor)

        private val captureDatesKeys = keysOf(CaptureDates.serializer().descriptor)

        private val galleryObjectKeys = keysOf(GalleryObject.serializer().descriptor)

        private val filterIntegrationKeys = keysOf(FilterIntegration.serializer().descriptor)

        /**
         * encodeIndex never writes a version below this, and isLoadable rejects files with a
         * higher one.
         */
        private const val CODEC_VERSION = 1

        /**
         * Equal size and modification time count as unchanged without hashing; otherwise the
         * SHA-256 decides, and a differing file is reported as Changed(true) when its pixel size
         * still matches the link. A file that was only touched still has the same hash, so it is
         * Ok. An IOException counts as Missing.
         */
        fun linkStatus(link: OriginalLink?): LinkStatus {
            if (link == null) return LinkStatus.NotLinked
            val path = runCatching { Path.of(link.path) }.getOrNull()
                ?: return LinkStatus.Missing(link.path)
            if (!Files.isRegularFile(path)) return LinkStatus.Missing(link.path)
            return try {
                val size = Files.size(path)
                val modified = Files.getLastModifiedTime(path).toInstant().toString()
                when {
                    size == link.bytes && modified == link.modifiedUtc -> LinkStatus.Ok
                    DigestTools.sha256(path) == link.fingerprint -> LinkStatus.Ok
                    DigestTools.imageSize(path) == (link.width to link.height) ->
                        LinkStatus.Changed(true)
                    else -> LinkStatus.Changed(false)
                }
            } catch (e: IOException) {
                LinkStatus.Missing(link.path)
            }
        }

        /**
         * The round trip demands the full form: "1-1-1-1-1" parses, but prints as
         * 00000001-0001-0001-0001-000000000001, so it is rejected. Comparing with id.lowercase()
         * lets upper-case hex through; anything UUID.fromString throws on gives false.
         */
        fun isUuid(id: String): Boolean = runCatching {
            val parsed = UUID.fromString(id)
            parsed.toString() == id.lowercase()
        }.getOrDefault(false)

        /**
         * Lower-case hex, two characters per byte, so 64 characters for SHA-256.
         */
        fun hashOf(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes)
                .joinToString("") { byte -> "%02x".format(byte) }

        /**
         * The fingerprint comes from DigestTools.sha256 of the file and is what recordArchived,
         * relink and rebuildCopy compare.
         */
        private fun linkOf(path: Path, width: Int, height: Int): OriginalLink {
            val size = Files.size(path)
            val modified = Files.getLastModifiedTime(path).toInstant().toString()
            return OriginalLink(path.toString(), size, modified, width, height, DigestTools.sha256(path))
        }

        /**
         * Example with old 6000×4000 and target 2000×1333: a wcs of 2000×1333 is returned as is,
         * one of 6000×4000 is rescaled, and one of 4000×3000 gives null. The target grid is tested
         * first, so when both sizes are equal no rescale happens.
         */
        private fun rescalePlacement(
            placement: Placement,
            oldWidth: Int,
            oldHeight: Int,
            width: Int,
            height: Int,
        ): Placement? = when {
            placement.wcs.width == width && placement.wcs.height == height -> placement
            placement.wcs.width == oldWidth && placement.wcs.height == oldHeight ->
                placement.copy(wcs = placement.wcs.rescaled(width, height))
            else -> null
        }

        /**
         * Files.exists and Files.notExists are both false when the state cannot be determined,
         * which becomes null here.
         */
        fun existsOrNull(path: Path): Boolean? = when {
            Files.exists(path) -> true
            Files.notExists(path) -> false
            else -> null
        }

        /**
         * Errors are ignored, so cleanup never hides the failure that triggered it.
         */
        private fun deleteAll(vararg paths: Path) {
            paths.forEach { runCatching { Files.deleteIfExists(it) } }
        }

        /**
         * Falls back to a non-atomic replace only when the file system refuses an atomic move.
         */
        private fun moveReplacing(from: Path, to: Path) {
            try {
                Files.move(
                    from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                Files.move(from, to, StandardCopyOption.REPLACE_EXISTING)
            }
        }

        /**
         * The UTF-8 byte order mark is stripped before parsing. A non-object root or a non-list
         * "entries" is a problem; a missing version reads as 1, a missing entries key as an empty
         * list, and bad single entries only produce warnings.
         */
        fun readIndex(bytes: ByteArray): ParseResult {
            val text = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
            val root = runCatching { json.parseToJsonElement(text) }.getOrNull() as? JsonObject
                ?: return ParseResult(
                    state = GalleryIndex(),
                    warnings = emptyList(),
                    problem = "gallery.json is not a JSON object",
                )

            val version = (root["version"] as? JsonPrimitive)?.intOrNull ?: 1

            val items: JsonArray = when (val raw = root["entries"]) {
                null -> JsonArray(emptyList())
                is JsonArray -> raw
                else -> return ParseResult(
                    state = GalleryIndex(),
                    warnings = emptyList(),
                    problem = "gallery.json's \"entries\" is not a list",
                )
            }

            val readable = mutableListOf<GalleryEntry>()
            val unreadable = mutableListOf<KeptVerbatim>()
            val warnings = mutableListOf<String>()
            val ids = HashSet<String>()

            // Unreadable entries remember the readable entry they followed
            var previousOpenId: String? = null
            // Each element becomes either a readable entry or a verbatim KeptVerbatim tied to the
            // readable id before it.
            items.forEachIndexed { i, element ->
                val parsed = (element as? JsonObject)?.let { parseEntry(it, i, warnings) }
                when {
                    parsed == null -> {
                        // parseEntry writes its own warning for objects, so only non-objects need
                        // one here.
                        if (element !is JsonObject) {
                            warnings += "Entry ${i + 1} is not a JSON object; kept as it is and ignored."
                        }
                        unreadable += KeptVerbatim(previousOpenId, element)
                    }
                    // The first occurrence of an id wins; later ones are kept verbatim and are
                    // visible through hasUnreadable.
                    !ids.add(parsed.id) -> {
                        warnings += "Entry ${i + 1} repeats the id ${parsed.id};" +
                            " kept as it is and ignored."
                        unreadable += KeptVerbatim(previousOpenId, element)
                    }
                    else -> {
                        readable += parsed
                        // Advances only on readable entries, so several unreadable elements in a
                        // row share the same predecessor.
                        previousOpenId = parsed.id
                    }
                }
            }

            val indexExtras = LinkedHashMap<String, JsonElement>()
            for ((key, value) in root) {
                if (key !in indexKeys) indexExtras[key] = value
            }

            // Only a JSON literal true turns this on: the string "true" is excluded by isString,
            // and the number 1 has content "1".
            val keepOriginals = (root["keepOriginals"] as? JsonPrimitive)
                ?.takeIf { !it.isString }?.content == "true"

            return ParseResult(
                state = GalleryIndex(
                    version = version,
                    entries = readable,
                    unreadable = unreadable,
                    indexExtras = indexExtras,
                    keepOriginals = keepOriginals,
                ),
                warnings = warnings,
                problem = null,
            )
        }

        /**
         * Tries a full decode, then a decode without the placement, and otherwise gives up;
         * warnings go to list, and i is the zero-based position.
         */
        private fun parseEntry(obj: JsonObject, i: Int, list: MutableList<String>): GalleryEntry? {
            val extras = LinkedHashMap<String, JsonElement>()
            // Top-level keys the entry serializer doesn't declare; nested unknown keys are
            // collected by applyExtras.
            for ((key, value) in obj) { if (key !in entryKeys) extras[key] = value }

            val attempt = runCatching {
                json.decodeFromJsonElement(GalleryEntry.serializer(), obj)
            }
            val strict = attempt.getOrNull()
            if (strict != null) {
                val withSubObjectExtras = applyExtras(strict.copy(extras = extras), obj)
                val check = withSubObjectExtras.placement ?: return withSubObjectExtras
                // Both are null for an entry without an original, which then falls back to the
                // copy's own size.
                val (originalWidth, originalHeight) =
                    withSubObjectExtras.original?.width to withSubObjectExtras.original?.height
                val fitted = rescalePlacement(
                    check,
                    originalWidth ?: withSubObjectExtras.width,
                    originalHeight ?: withSubObjectExtras.height,
                    withSubObjectExtras.width,
                    withSubObjectExtras.height,
                )
                if (fitted != null) return withSubObjectExtras.copy(placement = fitted)
                list += "\"${withSubObjectExtras.title}\": its stored placement is for a" +
                    " ${check.wcs.width}×${check.wcs.height} grid, but the image is" +
                    " ${withSubObjectExtras.width}×${withSubObjectExtras.height}" +
                    " (original ${originalWidth ?: withSubObjectExtras.width}×" +
                    "${originalHeight ?: withSubObjectExtras.height}); it needs placing again."
                // The stored placement is kept as an extra until the entry is placed again
                return withSubObjectExtras.copy(
                    placement = null,
                    extras = extras + ("placement" to obj.getValue("placement")),
                )
            }

            // Only a placement that breaks decoding is retried without it; other decode errors
            // fall through to null.
            val storedPlacement = obj["placement"]
            if (storedPlacement != null) {
                val withoutPlacement = JsonObject(obj.filterKeys { it != "placement" })
                val recovered = runCatching {
                    json.decodeFromJsonElement(GalleryEntry.serializer(), withoutPlacement)
                }.getOrNull()
                if (recovered != null) {
                    // Only the first line of the original decode error is shown.
                    val reason = attempt.exceptionOrNull()?.message?.lineSequence()?.firstOrNull()
                    list += "\"${recovered.title}\": its stored placement could not be read" +
                        " ($reason); it needs placing again."
                    return applyExtras(
                        recovered.copy(extras = extras + ("placement" to storedPlacement)),
                        obj,
                    )
                }
            }

            // A non-primitive or missing title falls back to a one-based position, such as "entry
            // 3" for i = 2.
            val title = (obj["title"] as? JsonPrimitive)?.content
                ?: "entry ${i + 1}"
            val reason = attempt.exceptionOrNull()?.message?.lineSequence()?.firstOrNull()
            list += "\"$title\" could not be read ($reason); kept as it is and ignored."
            return null
        }

        /**
         * Example: entries [A, B] with kept X after null, Y after A and W after a missing Z are
         * written as [X, A, Y, B, W]. The null group goes first, each entry is followed by its
         * group, and groups whose predecessor is gone come last.
         */
        fun encodeIndex(index: GalleryIndex): String {
            val afterId = index.unreadable.groupBy({ it.after }, { it.element })
            val listed = index.entries.map { it.id }.toHashSet()

            val order = mutableListOf<JsonElement>()
            order += afterId[null].orEmpty()
            for (entry in index.entries) {
                order += toJson(entry)
                order += afterId[entry.id].orEmpty()
            }
            // Unreadable entries whose predecessor is gone go to the end
            for (kept in index.unreadable) {
                if (kept.after != null && kept.after !in listed) order += kept.element
            }

            val out = LinkedHashMap<String, JsonElement>()
            // A file read with a higher version keeps that number and is not lowered.
            out["version"] = JsonPrimitive(maxOf(index.version, CODEC_VERSION))
            out["entries"] = JsonArray(order)
            // Omitted when false, and readIndex reads a missing key as false.
            if (index.keepOriginals) out["keepOriginals"] = JsonPrimitive(true)
            // A written key wins over an extra with the same name.
            for ((key, value) in index.indexExtras) if (key !in out) out[key] = value
            return json.encodeToString(JsonObject.serializer(), JsonObject(out))
        }

        /**
         * Stricter than readIndex. version, when present, must be a non-string integer no higher
         * than CODEC_VERSION; entries must be present as a list; and every kept element needs a
         * string id. For example, {"version":"1","entries":[]} passes readIndex, because intOrNull
         * reads the string, but fails here.
         */
        fun isLoadable(bytes: ByteArray): Boolean {
            val verdict = readIndex(bytes)
            if (verdict.problem != null) return false
            val text = String(bytes, Charsets.UTF_8).removePrefix("\uFEFF")
            val root = runCatching { json.parseToJsonElement(text) }.getOrNull()
                as? JsonObject ?: return false
            val version = root["version"]
            if (version != null) {
                val number = version as? JsonPrimitive ?: return false
                if (number.isString) return false
                val read = number.intOrNull ?: return false
                if (read > CODEC_VERSION) return false
            }
            if (root["entries"] !is JsonArray) return false
            return verdict.state.unreadable.all { idOf(it.element) != null }
        }

        /**
         * A numeric id gives null, as does anything that isn't an object.
         */
        fun idOf(element: JsonElement): String? {
            val obj = element as? JsonObject ?: return null
            val id = obj["id"] as? JsonPrimitive ?: return null
            return if (id.isString) id.content else null
        }

        /**
         * Element names come from the descriptor, so a renamed serial name changes which keys
         * count as extras.
         */
        private fun keysOf(descriptor: SerialDescriptor): Set<String> =
            (0 until descriptor.elementsCount).map { descriptor.getElementName(it) }.toSet()

        // The members of an object that the given keys do not declare
        private fun keysOnly(element: JsonElement?, keys: Set<String>): Map<String, JsonElement> {
            val obj = element as? JsonObject ?: return emptyMap()
            return obj.filterKeys { it !in keys }
        }

        // Adds the extras an object does not already have; other elements stay as they are
        private fun withDeclaredExtras(element: JsonElement?, extras: Map<String, JsonElement>): JsonElement? {
            // Keys already in the object win over extras of the same name.
            if (extras.isEmpty() || element !is JsonObject) return element
            return JsonObject(element + extras.filterKeys { key -> key !in element })
        }

        /**
         * Nested unknown keys are copied into each sub-object's extras, and list items are matched
         * by position j. A decoded sub-object that is null gets none, since each copy is made
         * through ?.
         */
        private fun applyExtras(entry: GalleryEntry, obj: JsonObject): GalleryEntry {
            val placement = obj["placement"] as? JsonObject
            val nestedObjects = obj["objects"] as? JsonArray
            val nestedIntegration = obj["integration"] as? JsonArray

            val withPlacement = entry.placement?.copy(
                extras = keysOnly(placement, placementKeys),
                wcsExtras = keysOnly(placement?.get("wcs"), wcsKeys),
            )
            val withOriginal = entry.original?.copy(
                extras = keysOnly(obj["original"], originalLinkKeys),
            )
            val withArchived = entry.archived?.copy(
                extras = keysOnly(obj["archived"], archivedOriginalKeys),
            )
            val withCaptured = entry.captured?.copy(
                extras = keysOnly(obj["captured"], captureDatesKeys),
            )
            val withObjects = entry.objects.mapIndexed { j, it ->
                it.copy(extras = keysOnly(nestedObjects?.getOrNull(j), galleryObjectKeys))
            }
            val withIntegration = entry.integration.mapIndexed { j, it ->
                it.copy(extras = keysOnly(nestedIntegration?.getOrNull(j), filterIntegrationKeys))
            }
            return entry.copy(
                original = withOriginal,
                archived = withArchived,
                objects = withObjects,
                captured = withCaptured,
                integration = withIntegration,
                placement = withPlacement,
            )
        }

        /**
         * Encodes the declared fields, then adds each level's extras where the encoded object
         * lacks that key.
         */
        private fun toJson(entry: GalleryEntry): JsonObject {
            val encoded = json.encodeToJsonElement(GalleryEntry.serializer(), entry).jsonObject
                .toMutableMap()
            entry.placement?.let { placement ->
                (encoded["placement"] as? JsonObject)?.let { stored ->
                    val wcs = withDeclaredExtras(stored["wcs"], placement.wcsExtras)
                    // Replaces the wcs member with its extended form, or leaves the members
                    // unchanged when wcs is absent.
                    val stored1 = stored + listOfNotNull(wcs?.let { "wcs" to it })
                    // The argument is a JsonObject, and withDeclaredExtras returns either its
                    // input or a new object, so the !! holds; the same applies to the list items
                    // below.
                    encoded["placement"] = withDeclaredExtras(JsonObject(stored1), placement.extras)!!
                }
            }
            entry.original?.let { original ->
                withDeclaredExtras(encoded["original"], original.extras)?.let { encoded["original"] = it }
            }
            entry.archived?.let { archived ->
                withDeclaredExtras(encoded["archived"], archived.extras)?.let { encoded["archived"] = it }
            }
            entry.captured?.let { dates ->
                withDeclaredExtras(encoded["captured"], dates.extras)?.let { encoded["captured"] = it }
            }
            (encoded["objects"] as? JsonArray)?.let { items ->
                encoded["objects"] = JsonArray(items.mapIndexed { j, item ->
                    withDeclaredExtras(item, entry.objects.getOrNull(j)?.extras.orEmpty())!!
                })
            }
            (encoded["integration"] as? JsonArray)?.let { items ->
                encoded["integration"] = JsonArray(items.mapIndexed { j, item ->
                    withDeclaredExtras(item, entry.integration.getOrNull(j)?.extras.orEmpty())!!
                })
            }
            val extras1 = entry.extras
            // Top-level extras are added only for keys the serializer did not already write.
            return JsonObject(encoded.apply { for ((key, value) in extras1) if (key !in this) put(key, value) })
        }

        data class ParseResult(
            val state: GalleryIndex,
            val warnings: List<String>,
            val problem: String?,
        ) {
            /**
             * Prints under the name Parsed, with the full state, warnings and problem.
             */
            override fun toString(): String =
                "Parsed(state=$state, warnings=$warnings, problem=$problem)"
        }
    }
}
