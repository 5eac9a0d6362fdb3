/*
 * Comparators that order sync records, map entries by key and paths by file name. The ThenBy
 * wrappers ask a base comparator first and only break its ties, so they stack. For example,
 * ThenByIdComparator(ThenByNameComparator(GenerationComparator())) sorts by firstHlc, then origin,
 * then id.
 */
package com.taldarix.nightfront.store

import java.nio.file.Path
import java.util.Comparator
import kotlin.comparisons.compareValues

internal class GenerationComparator : Comparator<SyncRecord> {
    override fun compare(o1: SyncRecord, o2: SyncRecord): Int = compareValues(o1.firstHlc, o2.firstHlc)
}

internal class ThenByNameComparator(private val first: Comparator<SyncRecord>) : Comparator<SyncRecord> {
    override fun compare(o1: SyncRecord, o2: SyncRecord): Int {
        val c = first.compare(o1, o2)
        return if (c != 0) c else compareValues(o1.origin, o2.origin)
    }
}

internal class ThenByIdComparator(private val first: Comparator<SyncRecord>) : Comparator<SyncRecord> {
    override fun compare(o1: SyncRecord, o2: SyncRecord): Int {
        val c = first.compare(o1, o2)
        return if (c != 0) c else compareValues(o1.id, o2.id)
    }
}

/**
 * Swaps the arguments so higher hlc values come first, and it reads hlc, not the firstHlc that
 * GenerationComparator uses.
 */
internal class DescendingGenerationComparator : Comparator<SyncRecord> {
    override fun compare(o1: SyncRecord, o2: SyncRecord): Int = compareValues(o2.hlc, o1.hlc)
}

/**
 * Breaks ties on origin in descending order, the reverse of ThenByNameComparator.
 */
internal class ThenByProblemComparator(private val first: Comparator<SyncRecord>) : Comparator<SyncRecord> {
    override fun compare(o1: SyncRecord, o2: SyncRecord): Int {
        val c = first.compare(o1, o2)
        return if (c != 0) c else compareValues(o2.origin, o1.origin)
    }
}

internal class EntryKeyComparator : Comparator<Map.Entry<String, *>> {
    override fun compare(o1: Map.Entry<String, *>, o2: Map.Entry<String, *>): Int = compareValues(o1.key, o2.key)
}

/**
 * Compares only the last path element as a case-sensitive string, so parent folders play no part.
 */
internal class FileNameComparator : Comparator<Path> {
    override fun compare(o1: Path, o2: Path): Int = compareValues(o1.fileName.toString(), o2.fileName.toString())
}

internal class FileNameOrderComparator : Comparator<Path> {
    override fun compare(o1: Path, o2: Path): Int = compareValues(o1.fileName.toString(), o2.fileName.toString())
}
