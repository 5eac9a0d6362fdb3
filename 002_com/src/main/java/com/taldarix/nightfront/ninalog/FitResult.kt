/*
 * A fit attempt ends in one of four outcomes: imprecise, too few subs, no excess, or no fit.
 */
package com.taldarix.nightfront.ninalog

/** Outcome of a fit attempt. */
sealed class FitResult {
    data class Imprecise(val precision: Double) : FitResult()
    data class TooFewSubs(val more: Int) : FitResult()

    data object NoExcess : FitResult()

    data object NoFit : FitResult()
}
