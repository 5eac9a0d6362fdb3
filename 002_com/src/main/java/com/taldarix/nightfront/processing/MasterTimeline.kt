package com.taldarix.nightfront.processing

import java.nio.file.Path
import java.time.Instant

/**
 * Of two timestamps, the one that parses as the later instant. A timestamp
 * that parses wins over one that doesn't; when neither parses, the first one
 * given (or else the second) is kept.
 */
fun laterTimestamp(first: String?, second: String?): String? {
    val firstAt = parseInstant(first)
    val secondAt = parseInstant(second)
    return when {
        // isAfter is strict, so on equal instants the first timestamp is kept.
        firstAt != null && secondAt != null -> if (secondAt.isAfter(firstAt)) second else first
        firstAt != null -> first
        secondAt != null -> second
        else -> first ?: second
    }
}

/**
 * Merges the incoming calendar's masters with the destination calendar's
 * through [StackedMasterRecord]'s `mergeMasters`, one master at a time in
 * time order. A master without its own stamp takes its calendar's; undated
 * masters come first, and on equal stamps the incoming master goes before
 * the destination's.
 */
fun mergedMasters(incoming: StackedLights, destination: StackedLights?): List<StackedMaster> {
    // Sorting false before true puts incoming masters ahead of destination masters that share a
    // stamp.
    data class Aged(val master: StackedMaster, val at: Instant?, val fromDestination: Boolean)

    val fromIncoming = incoming.masters.map { master ->
        Aged(master, parseInstant(master.stackedAtUtc ?: incoming.stackedAtUtc), false)
    }
    val fromDestination = (destination?.masters ?: emptyList()).map { master ->
        Aged(master, parseInstant(master.stackedAtUtc ?: destination?.stackedAtUtc), true)
    }
    // The sort is stable, so equal keys keep their input order. Each master is merged into what
    // came before it, so later stamps merge last.
    return (fromIncoming + fromDestination)
        .sortedWith(
            compareBy<Aged, Instant?>(nullsFirst(naturalOrder())) { it.at }
                .thenBy { it.fromDestination },
        )
        .fold(emptyList<StackedMaster>()) { acc, aged ->
            StackedMasterRecord.mergeMasters(acc, listOf(aged.master))
        }
}

/**
 * Null or unparseable text yields null, which sorts as undated.
 */
private fun parseInstant(value: String?): Instant? =
    value?.let { runCatching { Instant.parse(it) }.getOrNull() }

/**
 * [file] relative to [root], or its normalized absolute path when it can't be
 * relativized, with forward slashes.
 */
fun relativePath(root: Path, file: Path): String {
    // relativize throws when the two paths cannot be related, such as different roots or one
    // relative and one absolute.
    val relative = runCatching { root.relativize(file).toString() }
        .getOrElse { file.toAbsolutePath().normalize().toString() }
    return relative.replace('\\', '/')
}
