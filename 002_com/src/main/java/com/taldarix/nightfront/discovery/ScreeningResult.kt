/*
 * Holds candidate windows plus three counts; only unusableOrbit is readable from outside.
 */
package com.taldarix.nightfront.discovery

public class ScreeningResult(
    val candidates: List<SmallBodyWindow>,
    private val screened: Int,
    val unusableOrbit: Int,
    private val noLaw: Int,
)
