package com.taldarix.nightfront.model

/**
 * What to show for this target's pill: the [Target.panelLabel] when there is one, else the
 * stored [Target.displayName].
 */
fun Target.resolveLabel(): String = this.panelLabel ?: this.displayName

/**
 * The panel's concrete label: the object [name] followed by `Panel` and the panel number.
 */
fun formatPanelLabel(name: String, panelNumber: Int): String = "$name Panel $panelNumber"

/**
 * The panel-number part of [formatPanelLabel] alone, without the object name.
 */
fun panelNumberLabel(panelNumber: Int): String = "Panel $panelNumber"

/**
 * The fraction of planned frames already captured, with each filter's captured count capped
 * at its planned count. `0.0` when there is no plan.
 */
fun Target.coverageFraction(): Double {
    val planned = filters.sumOf { it.plannedSubframes }
    // No planned frames would otherwise divide by zero and give NaN.
    return if (planned == 0) {
        0.0
    } else {
        // Capping stops one over-captured filter masking another: planned 10 and 10, captured 15
        // and 0, gives 10/20 = 0.5, not 0.75.
        filters.sumOf { minOf(it.acceptedSubframes, it.plannedSubframes) }.toDouble() / planned
    }
}
