package com.taldarix.nightfront.dispatch.plan

import com.taldarix.nightfront.model.Target

/**
 * Short name for a manual-plan step: the display name up to its " (" qualifier, trimmed.
 * Falls back to the full display name.
 */
fun ManualPlanSource.shortLabel(): String =
    displayName.substringBefore(" (").trim().ifEmpty { displayName }

/** Ranks targets by their first position in [order]; unlisted targets come last. */
internal fun orderByPreference(order: List<String>?): Comparator<Target> {
    // putIfAbsent keeps the first position of an id that is listed twice.
    val rank = HashMap<String, Int>()
    order?.forEachIndexed { i, id -> rank.putIfAbsent(id, i) }
    // Keyed by mosaicId when present, else displayName. Unranked targets share Int.MAX_VALUE and
    // tie.
    return compareBy { t -> rank[t.mosaicId ?: t.displayName] ?: Int.MAX_VALUE }
}
