package com.taldarix.nightfront.scheduling

/**
 * The output of the feasibility evaluation: the [report] together with the per-night [series],
 * computed once, in the same pass.
 */
class FeasibilityResult(val report: FeasibilityReport, val series: NightlySeries)
