package com.taldarix.nightfront.ui

/** Orders alphabetically by folder name, case-folded. */
class NameComparator<T> : Comparator<ProjectView> {
  /**
   * Names differing only in case compare equal, so their order is left to the sort.
   */
  override fun compare(a: ProjectView, b: ProjectView): Int =
    compareValues(a.folder.name.lowercase(), b.folder.name.lowercase())
}
