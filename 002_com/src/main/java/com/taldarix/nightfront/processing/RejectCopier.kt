package com.taldarix.nightfront.processing

import com.taldarix.nightfront.processing.BlinkRejectionStore.ManifestLoadResult as BlinkReadResult
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.time.Instant
import kotlin.io.path.name

/**
 * Copies files into an archive folder without moving or overwriting anything.
 *
 *  - Each copy goes through a `.partial` file, is checked against the source's size and
 *    SHA-256, and is read back once it is in place; the source is left where it was.
 *  - A file of the same size already at a candidate name counts as already archived.
 *  - Any other file at the target name makes the copy take the next numbered name.
 *
 * Failures are collected as ready-to-list lines instead of being thrown, and the
 * original is always untouched, so the next Build or archive retries a failed entry.
 */
object BlinkRecordCopier {

    /** What one copy ended up being, or why it could not be made. */
    sealed interface CopyResult {
        /** The file was copied to [to] and verified. */
        data class Copied(val to: Path) : CopyResult

        /** A copy was already there at [at] — nothing written. */
        data class AlreadyArchived(val at: Path) : CopyResult

        /** Not copied; [line] says which file and why, ready to list. */
        data class Failed(val line: String) : CopyResult
    }

    /** What copying a capture's rejected flats into the archive ended up doing. */
    data class RejectsOutcome(
        val copied: Int = 0,
        val alreadyArchived: Int = 0,
        val failures: List<String> = emptyList(),
    ) {
        /**
         * Counts are added and failure lines appended, this outcome's lines first.
         */
        infix fun plus(other: RejectsOutcome): RejectsOutcome = RejectsOutcome(
            copied + other.copied,
            alreadyArchived + other.alreadyArchived,
            failures + other.failures,
        )
    }

    /**
     * How a taken target name is numbered: [SUB] appends `.{n}`, [REJECT] inserts
     * `_{n}` before the extension.
     */
    enum class NamingMode {
        SUB,
        REJECT,
    }

    /**
     * The name a [relativeName] would get at attempt [attempt], or [relativeName]
     * unchanged for the first attempt. [SUB] appends `.{n}` ("R1.CR3.2",
     * "stack.fits.2"); [REJECT] inserts before the extension ("ghost_2.CR2") so the
     * result keeps its extension.
     */
    fun numberedPath(folder: Path, relativeName: String, mode: NamingMode, attempt: Int): Path {
        // Attempts of 1 or less give the bare name, so numbering starts at 2.
        if (attempt <= 1) return folder.resolve(relativeName)
        return when (mode) {
            NamingMode.SUB -> folder.resolve("$relativeName.$attempt")
            NamingMode.REJECT -> {
                val dot = relativeName.lastIndexOf('.')
                // dot > 0 keeps a leading-dot name whole: ".cal" becomes ".cal_2", "ghost.CR2"
                // becomes "ghost_2.CR2", and "a.b.c" becomes "a.b_2.c".
                val numbered = if (dot > 0) {
                    relativeName.substring(0, dot) + "_$attempt" + relativeName.substring(dot)
                } else {
                    "${relativeName}_$attempt"
                }
                folder.resolve(numbered)
            }
        }
    }

    /**
     * Where a copy goes: a non-null [existing] means a file of the same size already
     * holds that name and nothing is written; otherwise [free] is the path to write to.
     */
    data class Located(val existing: Path?, val free: Path)

    /**
     * Finds where [source] should go in [folder], stepping through [mode]'s numbered
     * names until one is free or holds a file of the same size as [source].
     */
    fun locateFreeTarget(source: Path, folder: Path, mode: NamingMode): Located {
        val size = Files.size(source)
        val name = source.fileName.toString()
        var n = 1
        while (true) {
            val candidate = numberedPath(folder, name, mode, n)
            if (!Files.exists(candidate)) return Located(null, candidate)
            // A candidate whose size cannot be read is treated as a different file.
            val sameSize = runCatching { Files.size(candidate) == size }.getOrDefault(false)
            if (sameSize) {
                // Matching is by size alone; a same-size file at the name counts as archived
                // without comparing contents.
                return Located(candidate, candidate)
            }
            n++
        }
    }

    /**
     * Copies one file ([source]) into [folder] using the `.{n}` naming. See
     * [CopyResult] for what comes back.
     */
    fun copyOne(source: Path, folder: Path, copier: VerifiedCopier): CopyResult = try {
        val located = locateFreeTarget(source, folder, NamingMode.SUB)
        val existing = located.existing
        if (existing != null) {
            CopyResult.AlreadyArchived(existing)
        } else {
            copier.copyVerified(source, located.free)
            CopyResult.Copied(located.free)
        }
    } catch (exception: Exception) {
        // The exception message is used, or its class name when there is no message.
        CopyResult.Failed("${source.fileName}: could not be copied into $folder (${exception.message ?: exception::class.simpleName}) — the original is untouched; the next Build or archive retries it")
    }

    /**
     * Copies the rejected flats that [manifestFlats] resolves to inside
     * [sourceCapture] into [folder], each set under the name it was matched with.
     */
    fun copyRejects(
        sourceCapture: Path,
        folder: Path,
        manifestFlats: List<String>,
        copier: VerifiedCopier,
        now: Instant = Instant.now(),
    ): RejectsOutcome {
        val named = try {
            // If listing fails, a single failure line is returned and nothing is copied.
            FlatArchiver.matchEntryNames(sourceCapture, manifestFlats)
        } catch (exception: Exception) {
            return RejectsOutcome(
                failures = listOf(
                    "$sourceCapture: its rejected flats could not be listed (${exception.message ?: exception::class.simpleName}) — none were copied",
                ),
            )
        }
        // Outcomes are summed in the order of the matched names, and failures keep that order.
        return named.fold(RejectsOutcome()) { outcome, (flat, name) ->
            outcome plus copyRejectedFlats(flat, folder.resolve(name), copier, now)
        }
    }

    /**
     * A folder's blink record — the names it already holds, an empty set when there is
     * no record, or `null` when the record is there but unreadable.
     */
    private fun archivedNames(folder: Path): Set<String>? =
        when (val read = BlinkRejectionStore.readManifest(folder)) {
            is BlinkReadResult.Ok -> read.manifest.rejected.map { it.fileName }.toSet()
            is BlinkReadResult.Absent -> emptySet()
            is BlinkReadResult.Unreadable -> null
        }

    /**
     * Copies the files in [source] into [folder] using the `_{n}` naming, skipping
     * anything already present, and records each copied flat that [source]'s blink
     * record names in [folder]'s blink record. Nothing is copied while either record
     * is unreadable.
     */
    private fun copyRejectedFlats(source: Path, folder: Path, copier: VerifiedCopier, instant: Instant): RejectsOutcome {
        // A missing source record still lets the files be copied; only the record entries are
        // skipped.
        val manifest = when (val sourceRead = BlinkRejectionStore.readManifest(source)) {
            is BlinkReadResult.Unreadable -> return RejectsOutcome(
                failures = listOf("$source: its blink record could not be read (${sourceRead.why}), so its rejected flats were not copied into the archive — fix or remove that record; the next Build or archive retries it"),
            )
            is BlinkReadResult.Absent -> null
            is BlinkReadResult.Ok -> sourceRead.manifest
        }
        if (archivedNames(folder) == null) {
            // The record is read again only to get its reason; if this second read no longer
            // reports it unreadable, the fixed text is used.
            val why = (BlinkRejectionStore.readManifest(folder) as? BlinkReadResult.Unreadable)?.why ?: "it could not be read"
            return RejectsOutcome(
                failures = listOf("$folder: the archive's blink record could not be read ($why), so the rejected flats in $source were not copied rather than recorded over it — fix or remove that record; the next Build or archive retries it"),
            )
        }
        val rejected = manifest?.rejected ?: emptyList()
        val byName = rejected.associateBy { it.fileName }
        // Stamp for record entries that carry no rejection time of their own.
        val stamp = BlinkRejectionStore.formatInstant(instant)
        val files = try {
            // Only regular files are copied; subfolders are left out.
            Files.list(source).use { stream -> stream.filter { Files.isRegularFile(it) }.toList() }
                .sortedBy { it.name }
                .filter { it.name != ".nightfront-blink-rejected.json" && !it.name.startsWith(".") }
        } catch (exception: Exception) {
            return RejectsOutcome(
                failures = listOf("$source: could not be listed (${exception.message ?: exception::class.simpleName}) — its rejected flats were not copied; the next Build or archive retries it"),
            )
        }
        var copied = 0
        var alreadyArchived = 0
        val failures = mutableListOf<String>()
        for (file in files) {
            try {
                val located = locateFreeTarget(file, folder, NamingMode.REJECT)
                if (located.existing != null) {
                    // Files already archived get no new record entry.
                    alreadyArchived++
                    continue
                }
                copier.copyVerified(file, located.free)
                // Lookup uses the source name, while the entry is recorded under the copy's
                // possibly numbered name.
                val rejection = byName[file.name]
                if (rejection != null) {
                    val copyName = located.free.fileName.toString()
                    // The entry keeps the source's rejection time and uses the stamp only when
                    // that is blank.
                    val recordError = BlinkRejectionStore.recordRejection(
                        folder,
                        BlinkRejection(copyName, rejection.rejectedAtUtc.ifBlank { stamp }),
                    )
                    // A copy its folder's record does not name is removed again.
                    if (recordError != null && archivedNames(folder)?.contains(copyName) != true) {
                        val removed = runCatching { Files.deleteIfExists(located.free) }.getOrDefault(false)
                        failures += if (removed) {
                            "$recordError — so the copy of ${file.fileName} was removed again; the next Build or archive retries it"
                        } else {
                            "$recordError, and the copy of ${file.fileName} could not be removed — it is in $folder as $copyName, with no entry in that folder's blink record"
                        }
                        continue
                    }
                    // The record names the copy despite the error: keep it and report the warning.
                    recordError?.let { failures += it }
                }
                // A copy kept after a record warning still counts as copied.
                copied++
            } catch (exception: Exception) {
                failures.add("${file.fileName}: could not be copied into $folder (${exception.message ?: exception::class.simpleName}) — the original is untouched; the next Build or archive retries it")
            }
        }
        return RejectsOutcome(copied, alreadyArchived, failures)
    }

    /**
     * Copies a file through a `.partial` sibling, checks its size and SHA-256 while
     * writing, and compares the digest [readBack] reports for the finished copy.
     */
    open class VerifiedCopier(private val readBack: (Path) -> String = IntakeCopier::sha256Hex) {

        fun copyVerified(source: Path, target: Path) {
            // The target's parent is created first, so a new archive subfolder needs no setup.
            target.parent?.let { Files.createDirectories(it) }
            // For target "R1.CR3.2" the partial file is "R1.CR3.2.partial" in the same folder.
            val partial = target.resolveSibling("${target.fileName}.partial")
            val digest = try {
                val size = Files.size(source)
                val (written, hex) = copyAndDigest(source, partial)
                // Size is checked twice, so a source that grew or shrank during the copy is
                // refused rather than archived half-written.
                if (written != size || Files.size(source) != size) {
                    throw IOException("${source.fileName} changed while it was being copied")
                }
                // Files.move without REPLACE_EXISTING throws if something took the target name
                // after it was located, so an existing file is never overwritten.
                Files.move(partial, target)
                hex
            } catch (exception: Exception) {
                // Any failure before the move removes the partial file, so no `.partial` stays
                // behind.
                runCatching { Files.deleteIfExists(partial) }
                throw exception
            }
            // A read-back that throws gives null, which never equals the digest, so it counts as a
            // mismatch.
            val readBackDigest = runCatching { readBack(target) }.getOrNull()
            if (readBackDigest != digest) {
                runCatching { Files.deleteIfExists(target) }
                throw IOException("the archive copy did not match ${source.fileName} when it was read back, so the copy was removed")
            }
        }

        /** Copies [source] to [target], returning the bytes written and their SHA-256 in hex. */
        private fun copyAndDigest(source: Path, target: Path): Pair<Long, String> {
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            Files.newInputStream(source).use { input ->
                FileOutputStream(target.toFile()).use { output ->
                    val buffer = ByteArray(1_048_576)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        digest.update(buffer, 0, read)
                        output.write(buffer, 0, read)
                        total += read
                    }
                    output.flush()
                    // Syncing to disk is best effort; the read-back check catches a bad copy.
                    runCatching { output.channel.force(true) }
                }
            }
            // Lowercase hex with two digits per byte gives 64 characters for SHA-256.
            return total to digest.digest().joinToString("") { "%02x".format(it) }
        }
    }
}
