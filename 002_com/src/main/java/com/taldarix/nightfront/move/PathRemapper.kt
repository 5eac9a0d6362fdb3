package com.taldarix.nightfront.move

import java.nio.file.Path

/**
 * Maps paths recorded on the exporter's machine onto the answered roots.
 *
 * When several answered roots are prefixes of one path, the most specific one wins: the root
 * with the most segments maps the path.
 *
 * The prefix is compared segment for segment, without touching the disk.
 */
class PathRemapper(
    private val exporterOs: String,
    answers: List<Answer>,
) {

    /** A root mapping in the exporter's form. [newRoot] is null or blank while it is unanswered. */
    data class Answer(val oldPath: String, val newRoot: String?)

    /**
     * What became of one recorded path.
     *
     *  * [Mapped] - the deepest matching root was answered; the path is [newRoot] followed by
     *    the segments below the old root.
     *  * [RootUnanswered] - the deepest matching root has no answer yet.
     *  * [NoRoot] - the path was not under any root (or was not a usable path at all).
     */
    sealed interface Mapping {
        data class Mapped(
            val rootOld: String,
            val newRoot: String,
            /** The path below the mapped root, segment by segment. Empty for exactly the root. */
            val tail: List<String>,
        ) : Mapping {
            /** Full path under the new root. */
            fun toPath(): Path =
                tail.fold(Path.of(newRoot)) { acc, segment -> acc.resolve(segment) }
        }
        data class RootUnanswered(val rootOld: String) : Mapping
        data object NoRoot : Mapping
    }

    fun mapPath(raw: String): Mapping {
        // A blank path, or one with a ".." segment, maps to nothing.
        val target = split(raw) ?: return Mapping.NoRoot
        // The matching root with the most segments wins.
        val winner = candidates
            .filter { matchesPrefix(it.split, target) }
            .maxByOrNull { it.split.segments.size }
            ?: return Mapping.NoRoot
        // Two roots of equal depth can both match, for example the same root answered twice;
        // maxByOrNull then keeps the earlier answer.
        val newRoot = winner.answer.newRoot
        return if (newRoot.isNullOrBlank()) {
            Mapping.RootUnanswered(winner.answer.oldPath)
        } else {
            // For example, old root "/data/astro" and path "/data/astro/m31/a.fits" give the tail
            // [m31, a.fits].
            Mapping.Mapped(winner.answer.oldPath, newRoot, target.segments.drop(winner.split.segments.size))
        }
    }

    /** An answer with its old root pre-split, once, instead of on every path. */
    private class AnswerSplit(val answer: Answer, val split: Split)

    /**
     * Answers whose old path is blank or holds ".." are dropped here, so they never match.
     */
    private val candidates = answers.mapNotNull { answer -> split(answer.oldPath)?.let { AnswerSplit(answer, it) } }

    /** A recorded path decomposed into its format-free form. [lead] is the number of leading separators, at most two. */
    private data class Split(val lead: Int, val segments: List<String>)

    /**
     * The identity this path compares by: its leading separators and its segments, split by the
     * exporter's OS's separators. Empty segments and "." are dropped.
     */
    private fun split(raw: String): Split? {
        val path = raw.trim()
        if (path.isEmpty()) return null
        val seps = if (MoveSupport.isWindows(exporterOs)) charArrayOf('\\', '/') else charArrayOf('/')
        // Leading separators, capped at two, tell relative, rooted and UNC paths apart.
        val lead = path.takeWhile { it in seps }.length.coerceAtMost(2)
        val segments = path.split(*seps).filter { it.isNotEmpty() && it != "." }
        // A path containing ".." is not remapped.
        if (segments.any { it == ".." }) return null
        return Split(lead, segments)
    }

    private fun matchesPrefix(prefix: Split, target: Split): Boolean {
        // A relative root never matches a rooted path; the size check also keeps the indexing
        // below in range.
        if (prefix.lead != target.lead || prefix.segments.size > target.segments.size) return false
        val ignoreCase = MoveSupport.isDesktop(exporterOs)
        return prefix.segments.indices.all { i -> prefix.segments[i].equals(target.segments[i], ignoreCase = ignoreCase) }
    }
}
