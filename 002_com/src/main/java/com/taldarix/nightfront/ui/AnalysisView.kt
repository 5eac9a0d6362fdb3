/*
 * The analysis screen's views, each carrying the label displayed for it.
 */
package com.taldarix.nightfront.ui

enum class AnalysisView(val label: String) {
    LastNight("Last night"), Overheads("Overheads"), Autofocus("Autofocus"),
    Guiding("Guiding"), Altitude("Altitude"), Moon("Moon"), Forecast("Forecast"),
    Report("Report"),
}
