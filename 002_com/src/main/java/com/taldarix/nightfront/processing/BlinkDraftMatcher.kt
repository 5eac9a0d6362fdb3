/*
 * Converts per-frame verdicts to and from stored blink drafts, and merges or prunes those drafts
 * inside a BlinkDraftFile. Drafts are keyed by each frame's path relative to a root, with "/" as
 * separator. resolveDecisions reads drafts back into verdicts keyed by frame path. toBlinkDrafts
 * builds draft entries, and applyDecisions writes them into the projects or lights bucket
 * according to the stage. retainFileEntries drops entries whose keys are missing from a lookup.
 * Every method returns new maps or a copy and leaves its inputs unchanged.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant

object BlinkDraftMatcher {
    /**
     * The draft key is built from keyPath, but results are keyed by path, so a frame can be
     * matched under a location other than where it sits.
     */
    data class DraftFrame(
        val path: Path,
        val dateObs: Instant?,
        val keyPath: Path = path,
    )

    /**
     * Returns null for a file outside root or equal to root; for root /data and file
     * /data/a/b.fits the key is "a/b.fits" on any platform.
     */
    fun relativePath(root: Path, file: Path): String? {
        val normalizedRoot = root.toAbsolutePath().normalize()
        val normalizedFile = file.toAbsolutePath().normalize()
        if (!normalizedFile.startsWith(normalizedRoot)) {
            return null
        }

        val relative = normalizedRoot.relativize(normalizedFile)
        if (relative.nameCount == 0) {
            return null
        }

        return (0 until relative.nameCount).joinToString("/") { relative.getName(it).toString() }
    }

    fun resolveDecisions(
        root: Path,
        frames: List<DraftFrame>,
        entries: Map<String, BlinkDraft>,
    ): Map<Path, InboxMover.Verdict> {
        if (entries.isEmpty() || frames.isEmpty()) {
            return emptyMap()
        }

        // If two frames produce the same key, toMap keeps the later frame.
        val lookup = frames
            .mapNotNull { frame -> relativePath(root, frame.keyPath)?.let { key -> key to frame } }
            .toMap()

        val result = mutableMapOf<Path, InboxMover.Verdict>()
        for ((key, draft) in entries) {
            val frame = lookup[key] ?: continue
            // Stored verdicts other than the two known strings are ignored.
            val decision = parseDecision(draft.verdict) ?: continue
            // The time check below only applies when both the draft and the frame have a time, so
            // a missing time on either side still matches.
            val dateUtcMs = frame.dateObs?.toEpochMilli()
            // A draft recorded for a different observation time no longer applies to this frame.
            if (draft.dateObsMillis != null && dateUtcMs != null && draft.dateObsMillis != dateUtcMs) {
                continue
            }
            result[frame.path] = decision
        }
        return result
    }

    fun toBlinkDrafts(
        root: Path,
        frames: List<DraftFrame>,
        verdictsByPath: Map<Path, InboxMover.Verdict>,
    ): Map<String, BlinkDraft> {
        if (verdictsByPath.isEmpty()) {
            return emptyMap()
        }

        val result = mutableMapOf<String, BlinkDraft>()
        for (frame in frames) {
            // Frames with no verdict produce no entry.
            val decision = when (verdictsByPath[frame.path]) {
                InboxMover.Verdict.ACCEPTED -> "ACCEPTED"
                InboxMover.Verdict.REJECTED -> "REJECTED"
                null -> continue
            }

            // Frames outside root are dropped even when they have a verdict.
            val key = relativePath(root, frame.keyPath) ?: continue
            result[key] = BlinkDraft(decision, frame.dateObs?.toEpochMilli())
        }
        return result
    }

    fun applyDecisions(
        file: BlinkDraftFile,
        stage: FrameStage,
        bucketKey: String,
        root: Path,
        frames: List<DraftFrame>,
        verdictsByPath: Map<Path, InboxMover.Verdict>,
    ): BlinkDraftFile {
        val incoming = toBlinkDrafts(root, frames, verdictsByPath)

        return when (stage) {
            // In the inbox the whole project bucket is replaced by the incoming entries, and an
            // empty result removes the bucket.
            FrameStage.INBOX -> file.copy(
                projects = putOrRemove(file.projects, bucketKey, incoming),
            )
            FrameStage.ORIGINALS, FrameStage.CALIBRATED -> {
                // Entries for the given frames are replaced; other entries in the bucket are kept.
                val keysToClear = frames
                    .mapNotNull { frame -> relativePath(root, frame.keyPath) }
                    .toHashSet()

                val currentBucket = file.lights[bucketKey].orEmpty()
                val merged = currentBucket
                    .filterKeys { it !in keysToClear }
                    .plus(incoming)

                file.copy(lights = putOrRemove(file.lights, bucketKey, merged))
            }
        }
    }

    /**
     * Empty buckets are never stored: an empty value removes the key instead.
     */
    private fun putOrRemove(
        map: Map<String, Map<String, BlinkDraft>>,
        key: String,
        value: Map<String, BlinkDraft>,
    ): Map<String, Map<String, BlinkDraft>> {
        return if (value.isEmpty()) {
            map.minus(key)
        } else {
            map.plus(key to value)
        }
    }

    fun retainFileEntries(
        file: BlinkDraftFile,
        projectLookup: Map<String, Set<String>>,
        lightLookup: Map<String, Set<String>>,
    ): BlinkDraftFile {
        val filteredProjects = filterEntries(file.projects, projectLookup, pruneMissingBuckets = true)
        val filteredLights = filterEntries(file.lights, lightLookup, pruneMissingBuckets = false)
        // The original instance is returned when neither filter changed anything.
        if (filteredProjects == file.projects && filteredLights == file.lights) {
            return file
        }
        return file.copy(
            projects = filteredProjects,
            lights = filteredLights,
        )
    }

    private fun filterEntries(
        entries: Map<String, Map<String, BlinkDraft>>,
        lookup: Map<String, Set<String>>,
        pruneMissingBuckets: Boolean,
    ): Map<String, Map<String, BlinkDraft>> {
        if (entries.isEmpty()) {
            return entries
        }

        var changed = false
        val next = mutableMapOf<String, Map<String, BlinkDraft>>()
        for ((bucketKey, bucket) in entries) {
            // With pruning, an empty lookup set filters every entry out, so the bucket is removed.
            val available = lookup[bucketKey]
            // Buckets without a lookup (or with an empty one, unless pruning) are kept untouched.
            if (available == null || (available.isEmpty() && !pruneMissingBuckets)) {
                next[bucketKey] = bucket
                continue
            }

            val filteredBucket = bucket.filterKeys { relativeKey -> relativeKey in available }
            // Buckets left empty after filtering are dropped from the result.
            if (filteredBucket.isNotEmpty()) {
                next[bucketKey] = filteredBucket
            }
            if (filteredBucket.size != bucket.size) {
                changed = true
            }
        }

        // The size check also catches an empty bucket that was dropped while no entry count
        // changed.
        if (!changed && next.size == entries.size) {
            return entries
        }
        return next
    }

    private fun parseDecision(raw: String): InboxMover.Verdict? {
        return when (raw) {
            "ACCEPTED" -> InboxMover.Verdict.ACCEPTED
            "REJECTED" -> InboxMover.Verdict.REJECTED
            else -> null
        }
    }
}
