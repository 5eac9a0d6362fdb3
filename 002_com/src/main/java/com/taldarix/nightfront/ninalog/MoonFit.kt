package com.taldarix.nightfront.ninalog

/** Result of the moonlight scale fit for one filter. */
data class MoonFit(
    private val filter: String,
    val scale: Double?,
    val fitSubs: Int,
    private val moonlit: Int,
    val moonless: Int,
    val noExcess: Boolean = false,
    /** Standard error of [scale], if known. */
    val scaleSe: Double? = null,
    val nights: Set<Long> = emptySet(),
    val nightSums: List<MoonNightSum> = emptyList(),
) {
    /** scaleSe as a fraction of scale; the fit's uncertainty. */
    val scaleRatio: Double? get() = scale?.takeIf { it > 0.0 }?.let { s -> scaleSe?.div(s) }

    /**
     * Null when the fit is usable: at least 10 fitted subs and a standard error
     * no larger than a quarter of [scale]. The verdict otherwise.
     */
    fun classify(): FitResult? = when {
        // Checks run in order, so a missing scale is reported before noExcess or the sub count is
        // looked at.
        scale == null -> FitResult.NoFit
        noExcess -> FitResult.NoExcess
        // The shortfall is carried, e.g. 7 fitted subs gives TooFewSubs(3).
        fitSubs < 10 -> FitResult.TooFewSubs(10 - fitSubs)
        // Exactly a quarter still passes: scale 2.0 with error 0.5 is usable. A null error falls
        // through to Imprecise.
        scaleSe != null && !(scaleSe > 0.25 * scale) -> null
        else -> FitResult.Imprecise(scaleRatio ?: Double.POSITIVE_INFINITY)
    }

    val isClear: Boolean get() = classify() == null

    /** [scale] times 79, or null without a fit. */
    val scaledRange: Double? get() = scale?.let { it * 79.0 }
}
