package com.taldarix.nightfront.ui.screens

import com.taldarix.nightfront.app.PlanAuthor
import com.taldarix.nightfront.app.PlanAuthorship
import com.taldarix.nightfront.model.ParetoEntry
import com.taldarix.nightfront.model.Schedule
import com.taldarix.nightfront.model.plan.PlanOrigin
import com.taldarix.nightfront.model.plan.PlanVariant

/**
 * Who authored the exported [schedule], stamped [now]: the saved plan variant (of [comments]) whose
 * compiled schedule ([commentRecords], by variant id) it is, GENERATED under its strategy while
 * unedited since then and MANUAL otherwise; else the optimizer (GA) when it stands on the [pareto]
 * front; else MANUAL.
 */
fun authorshipFor(
    schedule: Schedule,
    pareto: List<ParetoEntry>,
    comments: List<PlanVariant>,
    commentRecords: Map<String, Schedule>,
    now: String,
): PlanAuthorship {
    val variant = comments.firstOrNull { commentRecords[it.id] == schedule }
    if (variant != null) {
        val origin = variant.origin
        return if (origin is PlanOrigin.Generated && !variant.editedSinceGenerated) {
            PlanAuthorship(PlanAuthor.GENERATED, variant.name, origin.strategyId, now)
        } else {
            PlanAuthorship(PlanAuthor.MANUAL, variant.name, null, now)
        }
    }
    val author = if (pareto.any { it.schedule == schedule }) PlanAuthor.GA else PlanAuthor.MANUAL
    return PlanAuthorship(author, exportedAtUtc = now)
}
