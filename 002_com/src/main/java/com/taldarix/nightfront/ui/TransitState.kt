package com.taldarix.nightfront.ui

import com.taldarix.nightfront.processing.TransitCurves
import com.taldarix.nightfront.processing.TransitReports

/** Where a transit folder set's photometry stands; reports are written only once it is measured. */
sealed interface TransitState {
    /** A measured curve: [target] and [title] name it, [info] holds the report details but the observer code. */
    data class Measured(
        val target: TransitCurves.Star,
        val title: String,
        val curve: TransitCurves.LightCurve,
        val info: TransitReports.AedInfo,
    ) : TransitState
}

/** One request to write a folder set's reports: [label] is the outcome line, [siteName] names the files. */
data class ReportRequest(val label: String?, val siteName: String)
