package com.taldarix.nightfront.planning

/**
 * One run of a target in a night, on the night axis from dusk (0.0) to dawn (1.0). A run
 * covers the evening when it starts within [EDGE] of dusk, and dawn when it ends within
 * [EDGE] of dawn.
 */
class Span(private val from: Double, private val to: Double) {
    fun start(): Double = from
    fun end(): Double = to
    fun coversEvening(): Boolean = from <= EDGE
    fun coversDawn(): Boolean = to >= 1.0 - EDGE

    companion object {
        const val EDGE = NightPhase.MIDNIGHT_SLACK_FRACTION
    }
}
