/*
 * Orders catalog entries ascending by how many names ImageGrouping.namesOf returns for each.
 */
package com.taldarix.nightfront.processing

internal class ByCountComparator<T> : Comparator<CatalogEntry> {
    public override fun compare(a: CatalogEntry, b: CatalogEntry): Int {
        return compareValues(ImageGrouping.namesOf(a).size, ImageGrouping.namesOf(b).size)
    }
}
