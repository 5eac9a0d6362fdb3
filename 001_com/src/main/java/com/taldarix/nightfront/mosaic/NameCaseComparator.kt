/*
 * Orders image files by name, ignoring case. Lowercasing with Locale.ROOT keeps the order the same
 * whatever the default locale is.
 */
package com.taldarix.nightfront.mosaic

import java.util.Locale

import kotlin.comparisons.compareValues

class NameCaseComparator<T> : Comparator<ProjectWorkflow.ImageFile> {
    override fun compare(
        a: ProjectWorkflow.ImageFile,
        b: ProjectWorkflow.ImageFile,
    ): Int {
        val an = a.name().lowercase(Locale.ROOT)
        val bn = b.name().lowercase(Locale.ROOT)
        return compareValues(an, bn)
    }
}
