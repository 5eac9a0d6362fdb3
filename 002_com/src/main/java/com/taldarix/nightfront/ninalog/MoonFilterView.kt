package com.taldarix.nightfront.ninalog

/**
 * Per-filter moon view. fit and tableFit are separate values, and both take part in equality.
 */
class MoonFilterView(
    val filter: String,
    val fit: MoonFit,
    val subs: List<MoonSub>,
    /** Number of subs that were not measured. */
    val unmeasured: Int,
    val corroboration: MoonCorroboration,
    /** Contour points; may be null. */
    val contour: List<ContourPoint>?,
    /** The view's own curve; may be null. */
    val ownCurve: MoonCurve?,
    val tableFit: MoonFit
) {
    /** The subs marked usable. */
    val visibleSubs: List<MoonSub> get() = subs.filter { v -> v.usable }

    /** Count of subs whose `excluded` value is `phase`. */
    fun countByPhase(phase: NightHazard): Int = subs.count { v -> v.excluded == phase }

    /** Score of the subs' values, as computed by [ScoreCalculator]. */
    fun computeScore(): Int = ScoreCalculator.countMixedGroups(subs.map { v -> v.sub })

    /** Count of subs with neither an `excluded` value nor an efficiency. */
    fun countMissingSubs(): Int = subs.count { v -> v.excluded == null && v.efficiency == null }

    /** Whether any contour point lacks a separation. */
    fun hasUnmeasuredContour(): Boolean = contour?.any { v -> v.separationDeg == null } ?: false

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MoonFilterView) return false

        if (filter != other.filter) return false
        if (fit != other.fit) return false
        // Subs compare in order, element by element.
        if (subs != other.subs) return false
        if (unmeasured != other.unmeasured) return false
        if (corroboration != other.corroboration) return false
        // A null contour equals only null; an empty list is not equal to null. For the hash, null
        // gives 0 and an empty list gives 1.
        if (contour != other.contour) return false
        if (ownCurve != other.ownCurve) return false
        if (tableFit != other.tableFit) return false

        return true
    }

    /**
     * Every field compared in equals is hashed here. A field added to one must be added to the
     * other.
     */
    override fun hashCode(): Int {
        var result = filter.hashCode()
        result = 31 * result + fit.hashCode()
        result = 31 * result + subs.hashCode()
        result = 31 * result + unmeasured.hashCode()
        result = 31 * result + corroboration.hashCode()
        result = 31 * result + (contour?.hashCode() ?: 0)
        result = 31 * result + (ownCurve?.hashCode() ?: 0)
        result = 31 * result + tableFit.hashCode()
        return result
    }

    /**
     * This prints the whole subs list and contour, so the text grows with the number of subs.
     */
    override fun toString(): String {
        return "MoonFilterView(filter=$filter, fit=$fit, subs=$subs, unmeasured=$unmeasured, corroboration=$corroboration, contour=$contour, ownCurve=$ownCurve, tableFit=$tableFit)"
    }
}
