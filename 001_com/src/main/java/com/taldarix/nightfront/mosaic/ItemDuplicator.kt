package com.taldarix.nightfront.mosaic

/*
 * Stateless helpers that duplicate one item within a panels/groups list. Index-based: each operates
 * on the given index and inserts the copy right after it.
 */

/**
 * Duplicates the panel at [i] in [panels] with an empty tag list, inserting the copy at `i + 1`.
 * Returns the 0-based index where the new item was inserted, or `i` unchanged when `i` is out of range.
 */
fun duplicatePanel(panels: MutableList<FilterSettings>, i: Int): Int {
    val src = panels.getOrNull(i) ?: return i
    // Checked case-insensitively against every existing name, including the source's own.
    val newName = NameUtil.cloneName("Copy of " + src.name, panels.map { it.name }, NameComparison.IGNORE_CASE)
    // Tags are not copied; the duplicate starts with an empty list.
    panels.add(i + 1, FilterSettings(newName, src.separationDeg, src.widthDays, src.relaxScale,
        src.minAltDeg, src.maxAltDeg, emptyList()))
    // Example: i = 2 in five panels puts the copy at 3, and the old items 3 and 4 shift to 4 and
    // 5.
    return i + 1
}

/**
 * Duplicates the group at [i] in [groups], copying each of its items into a new [Item] (last field left null),
 * and inserts the copy at `i + 1`.
 * Returns the 0-based index where the new item was inserted, or `i` unchanged when `i` is out of range.
 */
fun duplicateGroup(groups: MutableList<NameState>, i: Int): Int {
    val src = groups.getOrNull(i) ?: return i
    val newName = NameUtil.cloneName("Copy of " + src.text, groups.map { it.text }, NameComparison.IGNORE_CASE)
    val dup = NameState(newName)
    for (it in src.items) {
        // The last field is null on every copy, never taken from the source.
        dup.items.add(Item(it.name, it.kind, it.coord, it.icrsRa, it.icrsDec,
            it.separationDeg, it.pmRaMasPerYr, it.pmDecMasPerYr, null))
    }
    // Items are filled before insertion, so the list never holds a partly built copy.
    groups.add(i + 1, dup)
    return i + 1
}
