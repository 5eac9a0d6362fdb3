/*
 * Maps each analysis view to a fixed one-line description of what that view shows.
 */
package com.taldarix.nightfront.ui

object AnalysisViewHints {

    /**
     * The when covers every AnalysisView entry and has no else branch, so adding a new view will
     * not compile until its description is added here.
     */
    fun analysisViewDescription(view: AnalysisView): String = when (view) {
        AnalysisView.LastNight -> "The newest night: planned against actual"
        AnalysisView.Overheads -> "What slews, flips, dithers and focus really take"
        AnalysisView.Autofocus -> "When autofocus ran and why; filter offsets"
        AnalysisView.Guiding -> "Guide RMS from PHD2's logs, per target, against time and altitude"
        AnalysisView.Altitude -> "What low altitude costs each filter's subs, and a Min Altitude to match"
        AnalysisView.Moon -> "What moonlight costs each filter's subs, and moon avoidance to match"
        AnalysisView.Forecast -> "Each night's forecast cloud against measured cloud, Unsafe time and the subs"
        AnalysisView.Report -> "A scrubbed report you can send to support yourself"
    }
}
