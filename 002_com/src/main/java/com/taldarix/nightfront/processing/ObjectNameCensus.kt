/*
 * Tallies frame headers by object name and sorts the names into mosaic panels, the most common
 * name and the rest. censusOf builds the tallies in first-seen order, and each property is
 * computed once at construction from those declared above it, so their order matters. Names the
 * project rulings don't classify yet become rows offering merge, separate or skip. Panel matching
 * compares names after RunStatus.collapseWhitespace.
 */
package com.taldarix.nightfront.processing

import com.taldarix.nightfront.app.RunStatus

data class ObjectNameCensus(
    val tallies: List<ObjectNameTally>,
    private val decided: ProjectObjectNames,
    val mosaicPanels: List<String>?,
) {
    /**
     * Highest frame count wins; on a tie the smaller name compares greater, so M31 and M42 with 5
     * frames each give M31. Null when there are no tallies.
     */
    val mostCommon = tallies.maxWithOrNull(TieBreakingComparator(CountAscending()))

    /**
     * With panels: only tallies matching a panel, most frames first, equal counts kept in
     * first-seen order because sortedWith is stable.
     */
    val mosaicTallies: List<ObjectNameTally> = when (mosaicPanels) {
        null -> emptyList()
        else ->
            tallies.filter { findMosaicPanel(it.name) != null }
                .sortedWith(MosaicCountOrder())
    }

    /**
     * Without panels the most common name is left out; with panels it isn't, and only panel
     * matches are removed.
     */
    private val otherTallies = when (mosaicPanels) {
        null ->
            tallies.filter { it.name != mostCommon?.name }
                .sortedWith(OtherCountOrder())
        else ->
            tallies.filter { findMosaicPanel(it.name) == null }
                .sortedWith(UnmatchedCountOrder())
    }

    /**
     * Only names the project rulings don't classify yet need a decision.
     */
    val undecidedTallies: List<ObjectNameTally> =
        otherTallies.filter { decided.classify(it.name) == null }

    /**
     * Panels deduplicated after whitespace collapsing, keeping the first spelling, or the most
     * common name when no panel list is given; an empty panel list yields no merge targets.
     */
    private val mosaicNames: List<String> =
        mosaicPanels?.distinctBy { RunStatus.collapseWhitespace(it) }
            ?: listOfNotNull(mostCommon?.name)

    /**
     * Example: panels P1 and P2 give each row MergeInto(P1), MergeInto(P2), Separate, Skip.
     */
    val plans: List<ObjectNameRulingRow> =
        undecidedTallies.map { tally ->
            val options =
                mosaicNames.map { ObjectNameDecision.MergeInto(it) } +
                        listOf(ObjectNameDecision.Separate, ObjectNameDecision.Skip)
            ObjectNameRulingRow(tally, options)
        }

    val hasUndecidedTallies: Boolean
        get() = undecidedTallies.isNotEmpty()

    /**
     * Returns the configured panel spelling, first match winning; null when no panels are set.
     */
    fun findMosaicPanel(name: String): String? {
        val panels = mosaicPanels ?: return null
        val target = RunStatus.collapseWhitespace(name)
        return panels.firstOrNull { RunStatus.collapseWhitespace(it) == target }
    }

    companion object {
        fun censusOf(
            headers: List<FrameHeader>,
            names: ProjectObjectNames = ProjectObjectNames(),
            mosaicPanels: List<String>? = null,
        ): ObjectNameCensus {
            // LinkedHashMap keeps first-seen order, which the stable sorts preserve for equal
            // counts.
            val counts = LinkedHashMap<String, Int>()

            for (h in headers) {
                // Only end whitespace is trimmed, so " M31 " and "M31" share a tally; null or
                // blank names are not counted.
                val name = h.objectName
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: continue

                counts[name] = (counts[name] ?: 0) + 1
            }

            val tallies = counts.map { (k, v) -> ObjectNameTally(k, v) }
            return ObjectNameCensus(tallies, names, mosaicPanels)
        }
    }

    /**
     * Ascending so that maxWithOrNull picks the largest count.
     */
    private class CountAscending : Comparator<ObjectNameTally> {
        override fun compare(a: ObjectNameTally, b: ObjectNameTally) =
            compareValues(a.frames, b.frames)
    }

    private class OtherCountOrder : Comparator<ObjectNameTally> {
        override fun compare(a: ObjectNameTally, b: ObjectNameTally) =
            compareValues(b.frames, a.frames)
    }

    // Falls back to descending name order when the primary comparator ties.
    private class TieBreakingComparator(
        private val primary: Comparator<ObjectNameTally>,
    ) : Comparator<ObjectNameTally> {
        override fun compare(a: ObjectNameTally, b: ObjectNameTally): Int {
            val cmp = primary.compare(a, b)
            return if (cmp != 0) cmp else compareValues(b.name, a.name)
        }
    }

    private class MosaicCountOrder : Comparator<ObjectNameTally> {
        override fun compare(a: ObjectNameTally, b: ObjectNameTally) =
            compareValues(b.frames, a.frames)
    }

    private class UnmatchedCountOrder : Comparator<ObjectNameTally> {
        override fun compare(a: ObjectNameTally, b: ObjectNameTally) =
            compareValues(b.frames, a.frames)
    }
}
