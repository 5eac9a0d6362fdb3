package com.taldarix.nightfront.ui

/**
 * The merged tab order plus the index to activate. Restored and pending entries are sorted
 * together by launch index, and paths naming the same file are kept once.
 */
fun mergeOrder(
    restored: List<RestoredTabEntry>,
    restoredActive: String?,
    pending: List<PendingConfig>,
    pendingActive: String?,
): Pair<List<String>, Int> {
    // Restored entries without a launch index sort after every indexed entry, in their position order.
    val base = (restored.mapNotNull { it.launchIndex } + pending.map { it.launchIndex })
        .maxOrNull()?.plus(1) ?: 0
    // Unindexed restored tabs get base plus position. With a highest index of 4, position 2 sorts
    // as 7. sortedBy is stable, so on ties restored entries stay ahead of pending ones.
    val ordered = (restored.map { (it.launchIndex ?: (base + it.position)) to it.path } +
        pending.map { it.launchIndex to it.path })
        .sortedBy { it.first }
        .map { it.second }
    val paths = mutableListOf<String>()
    for (path in ordered) {
        // The first path in sorted order wins, and later paths naming the same file are dropped.
        if (paths.none { ConfigFiles.samePath(it, path) }) paths.add(path)
    }
    // The restored active tab wins. The pending one counts only if it names a pending entry.
    val activePath = restoredActive
        ?: pendingActive?.takeIf { active -> pending.any { ConfigFiles.samePath(it.path, active) } }
    val activeIndex = activePath?.let { path -> paths.indexOfFirst { ConfigFiles.samePath(it, path) } } ?: -1
    // Falls back to the first tab when the active path is missing, even when the list is empty.
    return paths to if (activeIndex >= 0) activeIndex else 0
}
