package com.taldarix.nightfront.scheduler

/**
 * The feasibility evaluation's output: the [report] and the per-night usable-window [grid], built
 * in the same pass.
 */
class FeasibilityResult(val report: FeasibilityReport, val grid: FeasibilityGrid)
