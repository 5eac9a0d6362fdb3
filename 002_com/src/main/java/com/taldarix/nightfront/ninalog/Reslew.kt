/*
 * Pairs a CentringAnatomy and CentringRound with a calledFor Double value.
 */
package com.taldarix.nightfront.ninalog

data class Reslew(
    val a: CentringAnatomy,
    val r: CentringRound,
    val calledFor: Double,
)
