package com.taldarix.nightfront.planning

/**
 * Where in the night a target's runs fall, on a night axis running from dusk (0.0) to
 * dawn (1.0) with midnight at 0.5.
 */
enum class NightPhase {
    /** The runs end by shortly after midnight and none reaches dawn. */
    EVENING,
    /** The runs start no earlier than shortly before midnight and none reaches dawn. */
    MORNING,
    /** A run reaches dawn and the runs start no earlier than shortly before midnight. */
    BEFORE_DAWN,
    /** The runs cover both the evening and dawn. */
    ALL_NIGHT,
    /** A run reaches dawn and the runs start before midnight. */
    EVENING_TO_DAWN,
    /** A run covers the evening and the runs go on past midnight without reaching dawn. */
    EVENING_PAST_MIDNIGHT,
    /** The runs sit around midnight, or fit none of the other phases. */
    DURING_THE_NIGHT;

    companion object {
        /** How far either side of midnight a run may start or end and still count as morning or evening. */
        const val MIDNIGHT_SLACK_FRACTION = 0.05

        /** Classifies a target's night from its runs in that night. */
        fun classify(runs: List<Span>): NightPhase {
            // An empty list throws IllegalArgumentException.
            require(runs.isNotEmpty()) { "a group has at least one run" }
            val first = runs.minOf { it.start() }
            val last = runs.maxOf { it.end() }
            val evening = runs.any { it.coversEvening() }
            val dawn = runs.any { it.coversDawn() }
            // 0.45 and 0.55 are midnight minus and plus MIDNIGHT_SLACK_FRACTION. A start exactly
            // at 0.45 counts as late.
            val late = first >= 0.45
            val early = last <= 0.55
            // Order matters: reaching dawn outranks the midnight tests. Runs wholly within 0.45 to
            // 0.55 are both early and late, so they become DURING_THE_NIGHT before EVENING is
            // tried.
            return when {
                evening && dawn -> NightPhase.ALL_NIGHT
                dawn -> if (late) NightPhase.BEFORE_DAWN else NightPhase.EVENING_TO_DAWN
                early && late -> NightPhase.DURING_THE_NIGHT
                early -> NightPhase.EVENING
                late -> NightPhase.MORNING
                evening -> NightPhase.EVENING_PAST_MIDNIGHT
                else -> NightPhase.DURING_THE_NIGHT
            }
        }
    }
}
