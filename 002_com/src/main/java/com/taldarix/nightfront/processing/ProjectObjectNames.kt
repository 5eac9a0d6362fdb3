package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.RunStatus
import kotlinx.serialization.Serializable

/** Persisted grouping overrides for likely duplicate object names. */
@Serializable
data class ProjectObjectNames(
    val mergeInto: Map<String, String> = emptyMap(),
    val separate: List<String> = emptyList(),
    val skip: List<String> = emptyList(),
) {
    val isEmpty: Boolean
        get() = mergeInto.isEmpty() && separate.isEmpty() && skip.isEmpty()

    /** Returns the saved grouping decision for [name], if one exists. */
    fun classify(name: String?): ObjectNameDecision? {
        val key = toKey(name) ?: return null
        mergeInto[key]?.let { return ObjectNameDecision.MergeInto(it) }
        if (separate.any { it.lowercase() == key }) return ObjectNameDecision.Separate
        if (skip.any { it.lowercase() == key }) return ObjectNameDecision.Skip
        return null
    }

    /**
     * Resolves [name] to an entry of [storedObjectNames], first by normalized name and then
     * through a saved merge rule. Falls back to the trimmed [name].
     */
    fun resolveName(
        name: String?,
        storedObjectNames: List<String>?,
    ): String? {
        val display = name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        if (storedObjectNames == null) return display

        findFirstMatch(display, storedObjectNames)?.let { return it }

        val merge = classify(display) as? ObjectNameDecision.MergeInto ?: return display
        val match = match(display, merge.canonical, storedObjectNames)
        return (match as? CopyTarget.ExactMatch)?.name ?: display
    }

    companion object {
        fun toKey(name: String?): String? = name?.trim()?.takeIf { it.isNotEmpty() }?.lowercase()

        /**
         * Finds the stored name matching [base]. Reports [CopyTarget.Ambiguous] when another stored
         * name shares the normalized form of [name] but differs from that match.
         */
        fun match(
            name: String,
            base: String,
            storedObjectNames: List<String>,
        ): CopyTarget {
            val uniqueNames = storedObjectNames.distinctBy { RunStatus.collapseWhitespace(it) }
            val matchedName = findFirstMatch(base, uniqueNames)
                ?: return CopyTarget.IntoUnknown

            val baseStem = RunStatus.collapseWhitespace(name).lowercase()
            val targetsWithSameStem = uniqueNames.filter {
                RunStatus.collapseWhitespace(it).lowercase() == baseStem
            }
            val targetsMapsWithSameStem = targetsWithSameStem.any {
                RunStatus.collapseWhitespace(it) != RunStatus.collapseWhitespace(matchedName)
            }
            return if (targetsMapsWithSameStem) CopyTarget.Ambiguous else CopyTarget.ExactMatch(matchedName)
        }

        /** Finds the stored name whose normalized form matches [name]. */
        private fun findFirstMatch(
            name: String,
            storedObjectNames: List<String>,
        ): String? {
            val folderKey = RunStatus.collapseWhitespace(name)
            return storedObjectNames.firstOrNull { RunStatus.collapseWhitespace(it) == folderKey }
        }
    }
}
