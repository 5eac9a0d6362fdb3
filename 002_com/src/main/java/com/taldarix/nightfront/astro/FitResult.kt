package com.taldarix.nightfront.astro

/** The outcome of a fit: either a recovered grid, or a refusal saying why. */
sealed interface FitResult {

    /** A regular grid was recovered. */
    data class Recovered(val grid: DragPreview) : FitResult

    /** No regular grid could be recovered. */
    data class Refused(val failure: LayoutResult) : FitResult
}
