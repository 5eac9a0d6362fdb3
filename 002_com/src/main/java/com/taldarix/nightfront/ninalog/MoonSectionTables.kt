package com.taldarix.nightfront.ninalog

/**
 * Avoidance tables built from a section's moonlit subs.
 *
 * [shortSites] names the sites whose subs fell short; the builds beside them
 * are still listed.
 */
data class MoonSectionTables(
    val builds: List<MoonTableBuild>,
    /** True when no group qualified. */
    val noQualifying: Boolean,
    /** Subs that appear in no table. */
    val unlistedSubs: Int,
    /** Sites whose builds rest on too few subs. */
    val shortSites: List<AltitudeSite>,
)
