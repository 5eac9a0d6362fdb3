/*
 * Compares only the last path element, so files with equal names in different directories tie at
 * 0.
 */
package com.taldarix.nightfront.processing

import java.nio.file.Path

/** Case-sensitive filename ordering. */
internal class ByFileNameComparator<T> : Comparator<Path> {
    public override fun compare(a: Path, b: Path): Int {
        return compareValues(a.fileName.toString(), b.fileName.toString())
    }
}
