package com.taldarix.nightfront.ninalog

import java.time.LocalDate

/** One parsed NINA process as [NightCompletion] reads it: its safety states. */
class CompletionInput(val process: NinaProcessLog) {
    val safetyStates: List<SafetyState> get() = process.points.filterIsInstance<SafetyState>()
}

/** Which observing nights were held by the weather, for the stored night's weather hold. */
object NightCompletion {
    /**
     * The nights on which a safety monitor reported unsafe conditions during the night's darkness
     * (from dusk to dawn, as [provider] gives them); a night without a known darkness counts the
     * unsafe reports of its whole observing night.
     */
    fun completedDates(inputs: List<CompletionInput>, provider: NightResolver, zones: NightZoneResolver): Set<LocalDate> {
        val unsafe = inputs.flatMap { it.safetyStates }.filter { !it.safe }
        return unsafe.mapNotNullTo(sortedSetOf()) { state ->
            val date = NightDate.observingNight(state.timestamp)
            val dark = provider.findNight(date)
            val held = dark == null || zones.toInstant(state.timestamp).let { at ->
                val dusk = dark.duskUtc ?: zones.toInstant(dark.dusk)
                val dawn = dark.dawnUtc ?: zones.toInstant(dark.dawn)
                !at.isBefore(dusk) && !at.isAfter(dawn)
            }
            date.takeIf { held }
        }
    }
}
